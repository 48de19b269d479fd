package app.config;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import app.receiver.PlayerState;
import app.ui.DragGridView;
import app.ui.PlayerPanel;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends AppBase implements SwipeTabLayout.SwipeListener,
        PlayerState.PlayerListener,
        PlayerPanel.PanelListener{

    public ImageButton playButton;

    // The arts list reads this at the row position, starting from position 2.
    public static ArrayList<String> pendingNames= new ArrayList<>();

    public static SelectableAdapter offlineAdapter;
    public SwipeTabLayout bottomBar2;

    public int maxClipCount=50;

    public enum DragMode {draggable, notDraggable}

    public enum ListType {dList, dMaharaja, fullScreenMenu, playlist, artist, authors, lyrics, plAudios, mAudio, Q, fav,
        offline, allSongs, ls, downloadManager, arts, storage, bookmark, clip, vedabase}

    public static final String[] languageNames = {"", "Eng", "Hindi", "Bangoli", "Tamil", "Telugu", "Chinese",
            "Japanese", "Portuguese"};

    public int[] resIds;
    public SelectableAdapter downloadAdapter, clipAdapter;
    public static String currentSong = "";
    public View chantButton;
    public SeekBar speedSeekBar;
    public SeekBar bassSeek;
    public SelectableAdapter favouritesAdapter;

    public long timeOffset;
    public boolean chantPlaying = false;
    public final DragGridView.DragListener dragListener = new DragGridView.DragListener() {};
    public static SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE MMM dd, yyyy", Locale.getDefault());

    // The player controls are always shown. The panel is refreshed only while the full player is
    // hidden.
    public Runnable showListTask = new Runnable() {
        @Override
        public void run() {
            playerControls.setVisibility(View.VISIBLE);
            if (fullPlayer.getVisibility() != View.VISIBLE) {
                playerPanel.refresh();
            }
        }
    };
    // For queued downloads with code 4, songIndex indexes this array.
    public static String[] chantingFiles = {
            "srila_prabhupada_chanting.mp3"};
    public SeekBar bufferSeekBar;
    public SeekBar balanceSeek;
    public int counter = 0;

    // This adapter serves every list in the activity. hasMenu chooses the song-row layout, and
    // listType decides how album-style rows are bound. indices maps each row position to an index
    // in the backing list.
    public class SelectableAdapter extends BaseAdapter {

        public ArrayList<Integer> indices;
        public boolean hasMenu;
        public int layoutRes;
        public int count;
        public DragMode dragMode;
        public String[] subtitles;
        public ListType listType;
        public boolean[] enabledFlags, selectedStates;
        public int columnCount;
        public int selectedId;

        public String[] labels = {
                "Library",
                "Video Library",
                "Song Book",
                "\uD83D\uDC96 Buy Books \uD83D\uDC96",
                "Favourites",
                "Offline",
                "Playing Queue",
                "Now Playing",
                "Srila Prabhupada Stickers",
                "Preferences",
                "More Apps",
                "About Us"
        };

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (hasMenu) {
                ViewHolder holder;
                // In menu mode, dList and downloadManager rows are always inflated fresh and never
                // reuse convertView; every other list type reuses the holder stored in the tag.
                if (convertView == null || (listType == ListType.dList || listType == ListType.downloadManager)) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(self).inflate(layoutRes, parent, false);

                    holder.icon =   (ImageView) convertView.findViewById(R.id.arte);
                    holder.titleText =    (TextView) convertView.findViewById(R.id.title);
                    holder.artistText =  (TextView) convertView.findViewById(R.id.artist);
                    holder.albumText =     (TextView) convertView.findViewById(R.id.date_place);
                    holder.dateText =    (TextView) convertView.findViewById(R.id.author);
                    holder.playButton =  (ImageButton) convertView.findViewById(R.id.download_);
                    holder.menuButton =  (ImageButton) convertView.findViewById(R.id.like);
                    holder.moreButton =  (ImageButton) convertView.findViewById(R.id.list_menu);
                    holder.authorText = (TextView) convertView.findViewById(R.id.lang);

                    if (dragMode == DragMode.draggable)
                        convertView.findViewById(R.id.dragHandle).setVisibility(View.VISIBLE);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }


                final Song tempSng;
                {
                    tempSng = songs.get(indices.get(position));
                }

                // The cast to long must come before the multiply. One day is 86,400,000 ms, so in
                // int arithmetic a day count above 24 overflows. For example, 30 days is
                // 2,592,000,000 ms, which is past the int maximum.
                final String timeInfo;
                {
                    // A duration of 0 means the row has no date, so only the part name is shown.
                    if (tempSng.duration == 0) {
                        timeInfo = partNames[tempSng.pageIndex];
                    } else {
                        // duration is a day count added to the base time
                        timeInfo = dateFormat2.format((long) tempSng.duration * 24 * 60 * 60 * 1000 + timeOffset)
                                + (" " + partNames[tempSng.pageIndex]);
                    }
                }

                final String authorText;
                {
                    int lyricIndex=tempSng.getCategoryId();
                    int authorId;
                    if(lyricIndex>=0){
                        authorId=lyricsList.get(lyricIndex).categoryIndex;
                    }else{
                        authorId=-1;
                    }

                    // Only ids strictly between the first and last category get a "by" line. An id
                    // of 0, the last index, or -1 (no lyric category) leaves the text empty.
                    if(authorId>0&&authorId<categories.size()-1)
                        authorText = new StringBuilder().append("by ").append(categories.get(authorId).name).toString();
                    else
                        authorText="";
                }
                BaseActivity2.this.bindViewHolder(holder,position,tempSng,timeInfo,authorText,this.subtitles);


                if (PlayerState.currentSong.sourceCode == tempSng.sourceCode) {
                    convertView.setBackgroundResource(R.drawable.rect);
                } else
                    convertView.setBackgroundResource(R.drawable.rect1);


                // CURRENTLY ONLY FOR OFFLINE DOWNLOADS
                if (this.listType == ListType.offline && this.selectedStates != null) {
                    if (this.selectedStates[position]) {
                        convertView.setBackgroundResource(R.color.colorAccent1);
                        convertView.findViewById(R.id.tick).setVisibility(View.VISIBLE);
                    } else {
                        convertView.setBackgroundResource(R.color.colorAccent2);
                        convertView.findViewById(R.id.tick).setVisibility(View.GONE);
                    }
                }
                return convertView;
            } else {
                AlbumHolder aHolder;
                if (convertView == null) {
                    aHolder =   new AlbumHolder();
                    convertView = LayoutInflater.from(self).inflate(layoutRes, parent, false);
                    aHolder.artView =   (ImageView) convertView.findViewById(R.id.arte);
                    aHolder.title =   (TextView) convertView.findViewById(R.id.title);
                    aHolder.subtitle =     (TextView) convertView.findViewById(R.id.album_details);
                    aHolder.background = (ImageView) convertView.findViewById(R.id.list_menu);
                    aHolder.detailView=      (TextView) convertView.findViewById(R.id.lang);
                    convertView.setTag(aHolder);
                } else {
                    aHolder = (AlbumHolder) convertView.getTag();
                }

                switch (listType) {
                    case dList:
                        aHolder.artView.setImageResource(icons[position]);
                        aHolder.title.setText(labels[position]);
                        // The selected row's icon is kept in chantButton and shown pressed. Every
                        // other row clears its pressed state, because reused views would otherwise
                        // keep it.
                        if (position==selectedId) {
                            chantButton=aHolder.artView;
                            chantButton.setPressed(true);
                        } else
                        {
                            aHolder.artView.setPressed(false);
                        }
                        return convertView;
                    case artist:
                        // There is no break here, so artist rows fall through and bind their
                        // folder exactly like dMaharaja rows once the item menu is set.
                        showItemMenu(aHolder.background, null, position, subtitles);
                    case dMaharaja: {
                        SongGroup folder = folders.get(indices.get(position));
                        aHolder.title.setText(folder.title);
                        aHolder.subtitle.setText(folder.subGroups.size() > 0
                                ? getString(R.string.albums_and_songs, folder.subGroups.size(), folder.getSongCount())
                                : getString(R.string.songs, folder.getSongCount()));
                        // folder.language indexes languageNames directly, so it must stay within 0
                        // to 8.
                        aHolder.detailView.setText(languageNames[folder.language]);
                        String strCreator="arte_"+folder.sequence;
                        File artPath= new File(AppConfig.filesDir,strCreator+"_comp");
                        // An art file of 10 bytes or less counts as missing, and the placeholder
                        // is shown instead.
                        if(!artPath.exists()||artPath.length()<=10) {
                            aHolder.artView.setImageResource(R.drawable.sp_round);
                        }else{
                            aHolder.artView.setImageURI(Uri.fromFile(artPath));
                        }
                        break;
                    }
                    case fullScreenMenu: {
                        aHolder.artView.setImageResource(icons[position]);
                        aHolder.title.setText(labels[position]);
                        // The third menu icon is mirrored horizontally.
                        if (position == 2) {
                            aHolder.artView.animate().rotationY(180f).setDuration(0).start();
                        }
                        // slide the row in from above and the title in from the side, later rows later
                        convertView.animate().translationY(AppConfig.scaleFactor * -4.5f * position).alpha(0f)
                                .setDuration(0).start();
                        convertView.findViewById(R.id.title).animate().translationX(AppConfig.scaleFactor * 200)
                                .alpha(0f).setDuration(0).start();
                        ViewPropertyAnimator titleAnimator = convertView.findViewById(R.id.title).animate()
                                .translationX(0f).alpha(1f);
                        int delay = position * 50;
                        titleAnimator.setDuration(delay + 250).start();
                        convertView.animate().translationY(0f).alpha(1f).setDuration(delay + 150).start();
                        return convertView;
                    }
                    case playlist:
                        showItemMenu(aHolder.background, null, position, subtitles);
                        // The first two rows are always Favourites and Offline, so both adapters
                        // must already exist. Real playlists are shifted by two, so position 2
                        // reads indices.get(0).
                        if (position == 0) {
                            aHolder.title.setText(R.string.fav);
                            aHolder.subtitle.setText(getString(R.string.songs, favouritesAdapter.count));
                        } else if (position == 1) {
                            aHolder.title.setText(R.string.offline);
                            aHolder.subtitle.setText(getString(R.string.songs, offlineAdapter.count));
                        } else {
                            aHolder.title.setText(playlistNames.get(indices.get(position - 2)));
                            aHolder.subtitle.setText(getString(R.string.songs, playlistSongs.get(indices.get(position - 2)).size()));
                        }
                        break;
                    case authors: {
                        aHolder.background.setVisibility(View.GONE);
                        aHolder.title.setText(categories.get(indices.get(position)).name);
                        aHolder.subtitle.setText(getString(R.string.songs,categories.get(indices.get(position)).songIndices.size()));
                        String strCreator="a"+String.valueOf(indices.get(position));
                        File artPath= new File(AppConfig.filesDir,strCreator+"_compressed1");
                        if(artPath.exists()&&artPath.length()>10) {
                            aHolder.artView.setImageURI(Uri.fromFile(artPath));
                        }else{
                            aHolder.artView.setImageResource(R.drawable.sp_round);
                        }
                        break;
                    }
                    case lyrics: {
                        aHolder.background.setVisibility(View.GONE);
                        aHolder.title.setText(lyricsList.get(indices.get(position)).title);
                        aHolder.subtitle.setText(categories.get(lyricsList.get(indices.get(position)).categoryIndex).name);
                        String strCreator="a"+lyricsList.get(indices.get(position)).categoryIndex;
                        File artPath= new File(AppConfig.filesDir,strCreator+"_compressed1");
                        if(artPath.exists()&&artPath.length()>10) {
                            aHolder.artView.setImageURI(Uri.fromFile(artPath));
                        }else{
                            aHolder.artView.setImageResource(R.drawable.sp_round);
                        }
                        break;
                    }
                    case downloadManager: {
                        // The download queue is shown newest first. With count 5, position 0 reads
                        // index 4 and position 4 reads index 0. This only holds while count equals
                        // the size of downloadStack.
                        DownloadInfo curInfo = downloadStack.get(count - position - 1);
                        // Codes 0, 1, 2 and 4 set a title here. Code 3 (and -10) gets its title
                        // from the song further down.
                        switch (curInfo.position) {
                            case 0:
                                String strCreator=new StringBuilder().append("arte_").append(curInfo.songIndex).toString();
                                aHolder.title.setText(strCreator);
                                break;
                            case 1:
                                aHolder.title.setText(getString(R.string.lyrics_arte_id, curInfo.songIndex));
                                break;
                            case 2:
                                aHolder.title.setText(getString(R.string.arte_id, curInfo.songIndex));
                                break;
                            case 3:
                            case 4:
                                if(curInfo.position==4)
                                aHolder.title.setText(chantingFiles[curInfo.songIndex]);
                        }
                        // -10 and 3 are song downloads: show the song with its folder art
                        if (curInfo.position == -10 || curInfo.position == 3) {
                            Song tempSng3=songs.get(curInfo.songIndex);
                            SongGroup tempFolder =folders.get(tempSng3.folderIndex);
                            String strCreator=new StringBuilder().append("arte_").append(tempFolder.sequence).toString();
                            File artPath= new File(AppConfig.filesDir,strCreator+"_comp");
                            if(artPath.exists()&&artPath.length()>10) {
                                    aHolder.artView.setImageURI(Uri.fromFile(artPath));
                            }else{
                                aHolder.artView.setImageResource(R.drawable.haribol);
                            }
                            aHolder.title.setText(tempSng3.fileName);
                            aHolder.subtitle.setText(tempFolder.title);
                            // Only a -10 entry or the top row gets the live size display. It first
                            // runs after 50 ms and then repeats every 250 ms until curInfo leaves
                            // downloadStack.
                            if(curInfo.position==-10||(position==0)) {
                                bottomBar2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // shows the size downloaded so far, repeating while the item is still queued
                                        long length = new File(AppConfig.filesDir, "" + tempSng3.sourceCode).length();
                                        // Whole kilobytes are dropped before the MB division. For
                                        // example, 1,536,000 bytes shows "1500 kB", and 5,242,880
                                        // bytes shows "5.00 MB".
                                        aHolder.subtitle.setText(length < 1024 ? length + " Bytes"// Bytes
                                                : length / 1024 < 1024 ? (length / 1024) + " kB" // kB
                                                : (String.format("%.2f", (length / 1024) / 1024f)) + " MB");// MB
                                        if (downloadStack.contains(curInfo))
                                            bottomBar2.postDelayed(this, 250);
                                    }
                                }, 50);
                            }
                        }
                        if (curInfo.position != 3 && curInfo.position != -10) {
                            aHolder.artView.setImageResource(R.drawable.haribol);
                            aHolder.subtitle.setText("");
                        }
                        // The top row and -10 entries show a plain download icon that does nothing
                        // on click. Other rows get a remove button that deletes the same reversed
                        // index this row was bound from.
                        if (position == 0 || curInfo.position == -10) {
                            aHolder.background.setImageResource(R.drawable.download);
                            aHolder.background.setOnClickListener(null);
                        } else {
                            aHolder.background.setImageResource(R.drawable.x);
                            aHolder.background.setOnClickListener(v -> {
                                downloadStack.remove(count - position - 1);
                                downloadAdapter.notifyDataSetChanged();
                            });
                        }
                        break;
                    }
                    case arts: {
                        ImageView iView=aHolder.artView;
                        switch (position){
                            case 0:
                                iView.setImageResource(R.drawable.haribol);
                                break;
                            case 1:
                                iView.setImageResource(R.drawable.sp);
                                break;
                            default:
                                // Positions 0 and 1 are built-in images. From position 2 on,
                                // pendingNames is read at the row position itself, so its first
                                // two slots line up with those built-ins.
                                iView.setImageURI(Uri.fromFile(new File(AppConfig.filesDir, pendingNames.get(position))));
                        }

                        if (this.selectedStates != null) {
                            if (this.selectedStates[position]) {
                                convertView.setBackgroundResource(R.color.colorAccent1);
                                convertView.findViewById(R.id.tick).setVisibility(View.VISIBLE);
                            } else {
                                convertView.setBackgroundResource(R.color.colorAccent2);
                                convertView.findViewById(R.id.tick).setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                    case bookmark: {
                        // A bookmark is stored as title, reference and flag joined by the literal
                        // "$b", with the $ escaped for the regex. A flag of "t" picks the plain
                        // bookmark icon, and any other value picks the blue one.
                        String[] titleandtime = bookmarks.get(position).split("\\$b");
                        int bkmrk = titleandtime[2].equals("t") ?
                                R.drawable.bookmark : R.drawable.bookmark_blue;
                        aHolder.artView.setImageResource(bkmrk);
                        String bkmrkinfo = titleandtime[1];

                        // parseReference gives the song index at [0] and the start second at [1].
                        int[] times = parseReference(bkmrkinfo);
                        int start = times[1];
                        // Hours are only shown from 3660 s. For example, 75 shows "1m:15s", 3650
                        // shows "60m:50s", 3725 shows "1h:2m:5s", and exactly 60 shows "60 sec".
                        aHolder.title.setText(Html.fromHtml(titleandtime[0] + " <span style=\"color:gray\"><small><i>(marked at " + (start > 60 ? start / 60 > 60 ? (start / 3600 + "h:" + (start / 60) % 60 + "m:" + start % 60 + "s") : (start / 60 + "m:" + start % 60 + "s") : start + " sec") + ")</i></small></span>"));
                        aHolder.subtitle.setText(songs.get(times[0]).fileName);

                        aHolder.background.setOnClickListener(v -> editBookmark(position));
                        break;
                    }
                    case clip: {
                        // A clip entry holds its name, then a reference whose parts are the song
                        // index, start second and end second.
                        String[] parts = clips.get(position).split("\\$b");
                        aHolder.artView.setImageResource(R.drawable.music_note);
                        aHolder.background.setImageResource(R.drawable.delete);
                        String bkmrkinfo1 = parts[1];
                        int[] times1 = parseReference(bkmrkinfo1);
                        Song tempSong = songs.get(times1[0]);
                        int startsAt = times1[1];
                        int endsAt = times1[2];
                        aHolder.title.setText(Html.fromHtml(parts[0] + " <span style=\"color:gray\"><small><i>(from " + (startsAt > 60 ? startsAt / 60 > 60 ? (startsAt / 3600 + "h:" + (startsAt / 60) % 60 + "m:" + startsAt % 60 + "s") : (startsAt / 60 + "m:" + startsAt % 60 + "s") : startsAt + " sec") + " to " + (endsAt > 60 ? endsAt / 60 > 60 ? (endsAt / 3600 + "h:" + (endsAt / 60) % 60 + "m:" + endsAt % 60 + "s") : (endsAt / 60 + "m:" + endsAt % 60 + "s") : endsAt + " sec") + ")</i></small></span>"));
                        aHolder.subtitle.setText(tempSong.fileName);
                        String clipName = parts[0];
                        // The delete button removes both the "<name>.mp3" file in the clips
                        // directory and the list entry at the position captured when the row was
                        // bound.
                        aHolder.background.setOnClickListener(v -> {
                            File f = new File(getClipsDir(BaseActivity2.this), clipName + ".mp3");
                            if (f.exists()) {
                                f.delete();
                            }
                            clips.remove(position);
                            clipAdapter.notifyDataSetChanged();
                        });
                        break;
                    }
                    case vedabase: {
                        aHolder.background.setVisibility(View.GONE);
                        // Titles come from the file name. For example, "cc_adi_1_2.mht" becomes
                        // "CC ADI 1.2", and "bg_2_13" becomes "BG 2.13". Names starting with "cc"
                        // have two underscores turned into spaces instead of one, and any
                        // underscores left over become dots.
                        String ftitle=vedabaseFiles.get(position).replace(".mht","");
                        // The text from "#" onward is cut off only when "#" is not the first
                        // character.
                        int tleIndex=ftitle.indexOf("#");
                        if(tleIndex>0)
                            ftitle=ftitle.substring(0,tleIndex);
                        boolean cantoPrefixFound= ftitle.startsWith("cc");
                        ftitle=ftitle.replaceFirst("_", " ");
                        if(cantoPrefixFound)
                            ftitle=ftitle.replaceFirst("_", " ");
                        aHolder.title.setText(ftitle.toUpperCase().replaceAll("_","."));
                        if (this.selectedStates != null) {
                            if (this.selectedStates[position]) {
                                convertView.setBackgroundResource(R.color.colorAccent1);
                                convertView.findViewById(R.id.tick).setVisibility(View.VISIBLE);
                            } else {
                                convertView.setBackgroundResource(R.color.colorAccent2);
                                convertView.findViewById(R.id.tick).setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                    default:
                }
                return convertView;
            }
        }
    }

    // These are the views of an album-style row, kept in the row's tag so recycled rows skip
    // findViewById.
    public static class AlbumHolder {
        public TextView title, subtitle,detailView;
        public ImageView artView, background;
    }

    // These are the views of a song row, kept in the row's tag.
    public static class ViewHolder {
        public ImageView icon;
        public TextView titleText, artistText, albumText, dateText, infoText;
        public ImageButton playButton, menuButton, moreButton;
        public TextView authorText;
    }


}
