package app.config;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import app.receiver.PlayerState;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint({ "ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale" })
public class BaseActivity2 extends AppBase implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {

    public static String currentSong = "";

    public InputMethodManager inputMethodManager;

    public SwipeDrawer navigator;

    public Controller controller;

    public ListAdapter albumAdapter;

    public SeekBar speedSeekBar,  balanceSeek, alphaSeekBar, bufferSeekBar, bassSeek;



    public String searchQuery;
    public long timeOffset;


    public boolean autoPlay = true;

    public Runnable hideTask = new InitRunnable(this);


    public static class ViewHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView artistText;
        public TextView dateText;
        public TextView authorText;
        public TextView albumView;
        public TextView languageText;
        public ImageButton moreButton;
        public ImageButton playButton, menuButton;

    }

    public static class AlbumHolder {
        public ImageView artView,background;
        public TextView title;
        public TextView detailView;
        public TextView subtitle;
    }

    public enum DragMode {
        draggable, notDraggable,
    }

    // One search result: the kind of match and its index in the matching list.
    public static class Track {
        public int index;
        public String title;
        public int type;

        /**
         * The tag argument is not stored, and child becomes the index into the list chosen by
         * type.
         */
        public Track(String name, int type, int tag, int child) {
            this.title = name;
            this.type = type;
            this.index = child;
        }
    }


   public ArrayList<Track> filteredItems = new ArrayList<>();

    // Upper bound on the number of search result rows the adapter reports.
    public int maxClipCount = 50;

    // One formatter is shared by all instances and uses the device's default locale for day and
    // month names.
    public static SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE MMM dd, yyyy", Locale.getDefault());
    public static final String[] languageNames = { "", "Eng", "Hindi", "Bangoli",  "Tamil", "Telugu", "Chinese", "Japanese", "Portuguese"};
   // Index 0 is "Bhajans" and the last entry is "Offline Only". The entries in between follow
   // languageNames shifted by one.
   public static final String[] categoryNames = { "Bhajans", "English",  "Hindi", "Bangoli",  "Tamil Translation", "Telugu Translation", "Chinese Translation", "Japanese Translation", "Portuguese Translation", "Offline Only"};


    public enum ListType {
        dList, dMaharaja, fullScreenMenu,
        playlist, artist, authors, lyrics,
        plAudios,
        mAudio,
        Q,
        fav,
        offline,
        allSongs,
        ls,
        downloadManager,
        arts,
        storage,
        bookmark, clip, vedabase
    }


    public int pendingIndex = 0;


    // Adapter for the search results; matches of the search query are highlighted.
    public class ResultsAdapter extends BaseAdapter {



        public String[] menuItems;

        @Override
        public int getCount() {

            int size = filteredItems.size();

            // An empty result list shows a single "no results" row.
            if(size == 0)
            {
              // The placeholder stays in the list, so later calls see a size of 1 and show the
              // same row until the list is refilled. Code that fills filteredItems has to clear it
              // first, or the placeholder stays as the first result.
              filteredItems.add(new Track("", -1, -1 ,-1));

                return 1;
            }

            // At most maxClipCount rows are shown, even when more tracks match.
            return Math.min(size, maxClipCount);

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Row views are inflated once and reused. The holder saves repeated findViewById
            // lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lia, parent, false);

                holder = new ViewHolder();


                holder.icon = (ImageView)convertView.findViewById(R.id.arte);


                holder.titleText =(TextView) convertView.findViewById(R.id.title);
                holder.artistText =(TextView) convertView.findViewById(R.id.artist);

                holder.dateText =(TextView) convertView.findViewById(R.id.date_place);
                holder.authorText =(TextView) convertView.findViewById(R.id.author);

                holder.moreButton = (ImageButton) convertView.findViewById(R.id.download_);
                holder.playButton = (ImageButton) convertView.findViewById(R.id.like);
                holder.menuButton = (ImageButton) convertView.findViewById(R.id.list_menu);

                holder.albumView =(TextView) convertView.findViewById(R.id.type);
                holder.languageText =(TextView) convertView.findViewById(R.id.lang);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Track song = filteredItems.get(position);



            switch (song.type)
            {
                case -1:
                    holder.titleText.setText(Html.fromHtml("<i><small>No results found...</small></i>"));
                    holder.dateText.setText("");
                    break;

                case 0: {
                    // menuItems is overwritten by every row that sets it, so it holds the list of
                    // the most recently bound row.
                    menuItems = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue", "download", "Go to Album"};
                    Song elem = new Song(songs.get(song.index));
                    elem.extra = partNames[elem.pageIndex];

                    // The query is used as a case-insensitive regular expression. Each match is
                    // replaced by the upper-cased query inside a highlighted span, which
                    // Html.fromHtml then renders.
                    elem.title = elem.title.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>");
                    elem.extra = elem.extra.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>");

                    int lyricsIndex = -1;
                    // A negative category id leaves lyricsIndex at -1, so the category name stays
                    // empty instead of indexing lyricsList.
                    if (elem.getCategoryId() >= 0) {
                        lyricsIndex = lyricsList.get(elem.getCategoryId()).categoryIndex;
                    }

                    // The duration field holds the day count added to the time offset.
                    long days = elem.duration;
                    // The arithmetic is in long because days is long, so large day counts do not
                    // overflow int. For example, days = 2 gives 2 × 86,400,000 = 172,800,000 ms,
                    // added to timeOffset. A zero day count shows no date.
                    String dateTxt = days == 0L ? "" : dateFormat2.format(days * 3600000L * 24L + timeOffset).replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>");

                    String categoryName = lyricsIndex < 0 ? "" : categories.get(lyricsIndex).name.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>");

                    bindViewHolder(holder, position, elem, dateTxt + elem.extra, categoryName, menuItems);

                    holder.albumView.setText(R.string.song);
                    break;
                }

                case 1:
                    menuItems = new String[]{"Play", "Shuffle All", "Add to Queue",  "Add to Playlist","Add to Favourites", "Remove from Favourites", "Download All"};
                    showItemMenu(holder.menuButton, null, position, menuItems);

                    // For albums, the result index goes through albumAdapter.indices before
                    // selecting from folders, so it is a position in that adapter, not in folders.
                    final SongGroup album = AppBase.folders.get(albumAdapter.indices.get(song.index));

                    holder.titleText.setText(Html.fromHtml(album.title.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>")));
                    holder.dateText.setText(getString(R.string.songs, album.collectSongs().size()));
                    // Entry 0 of languageNames is empty, so group index 0 shows no language.
                    holder.languageText.setText(languageNames[album.groupIndex]);
                    String derivedPath = "arte_" + album.sequence;
                    // Album art is loaded from "arte_<sequence>_comp" only when that file exists.
                    File artFile = new File(AppConfig.filesDir, derivedPath + "_comp");
                    if(artFile.exists()) holder.icon.setImageURI(Uri.fromFile(artFile));

                    holder.albumView.setText(R.string.album);
                    break;

                case 2:
                    menuItems = new String[]{"*Share Playlist", "Play", "Shuffle All", "Add to Queue",  "Add to Playlist","Add to Favourites", "Remove from Favourites", "Download All",  "Remove Playlist"};
                    showItemMenu(holder.menuButton, null, position, menuItems);

                    holder.titleText.setText(Html.fromHtml(playlistNames.get(song.index).replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>")));
                    holder.dateText.setText(getString(R.string.songs, playlistItems.get(song.index).size()));
                    holder.icon.setImageResource(R.drawable.sp_round);
                    holder.albumView.setText(R.string.playlist);
                    break;

                case 3: {
                    final Category cat = categories.get(song.index);

                    holder.titleText.setText(Html.fromHtml(cat.name.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>")));
                    holder.dateText.setText(getString(R.string.songs, cat.songIndices.size()));

                    // Author art is looked up by the category position, as "a<index>_compressed1".
                    String imageName = "a" + song.index;
                    File file = new File(AppConfig.filesDir, imageName + "_compressed1");
                    if (!imageName.trim().isEmpty() && file.exists()) {
                        holder.icon.setImageURI(Uri.fromFile(file));
                    } else {
                        holder.icon.setImageResource(R.drawable.sp_round);
                    }

                    holder.albumView.setText(R.string.author);
                    break;
                }

                case 4: {
                    final Lyrics packet1 = lyricsList.get(song.index);

                    holder.titleText.setText(Html.fromHtml(packet1.name.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>")));
                    holder.dateText.setText(Html.fromHtml(categories.get(packet1.categoryIndex).name.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>")));

                    String imageName = "a" + packet1.categoryIndex;
                    File file1 = new File(AppConfig.filesDir, imageName + "_compressed1");
                    // Lyrics art needs a file longer than 10 bytes. Otherwise the default round
                    // image is used.
                    if (file1.exists() && file1.length() > 10L) {
                        holder.icon.setImageURI(Uri.fromFile(file1));
                    } else {
                        holder.icon.setImageResource(R.drawable.sp_round);
                    }

                    holder.albumView.setText(R.string.lyrics);
                    break;
                }
            }

            // Only song rows (type 0) show the download and like buttons. Other rows blank the
            // author and artist text because a recycled view may still hold a song's values.
            int dNow;
            if(song.type == 0)
            {
                dNow = View.VISIBLE;
            }

            else {

                holder.authorText.setText("");
                holder.artistText.setText("");
                dNow = View.GONE;

            }

            holder.moreButton.setVisibility(dNow);
            holder.playButton.setVisibility(dNow);




            return convertView;
        }
    }




}
