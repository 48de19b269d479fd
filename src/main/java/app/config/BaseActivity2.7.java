package app.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.receiver.PlayerState;
import app.ui.CustomWebView;
import app.ui.DragGridView;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends SongActivity
        implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {

    public static SelectableAdapter offlineAdapter;
    public static AlertDialog.Builder alertBuilder;
    public static ContentResolver contentResolver;
    public static int curAlbum = 0;
    // Index 0 is an empty entry, so the language names start at index 1.
    public static final String[] languageNames =
            new String[]{"", "Eng", "Hindi", "Bangoli", "Tamil", "Telugu", "Chinese", "Japanese", "Portuguese"};
    public static Settings settings = new Settings();

    public SelectableAdapter lyricsAdapter;
    public SelectableAdapter clipAdapter;
    public View albumHeader;
    public View bottomBar;
    public View fullScreenPanel;
    public SwipeTabLayout bottomBar2;
    public PlayerState player;
    public SwipeTabLayout contentPage;
    public SwipeTabLayout contentPage_2;
    public EditText searchBox;
    public long lastClickTime;
    public InputMethodManager inputManager;
    public SeekBar bufferSeekBar;
    public SwipeDrawer navigator;
    public SeekBar balanceSeek;
    public DragGridView mainList;
    public DragGridView albumList;
    public DragGridView drawerList;
    public DragGridView altSongList;
    public DragGridView searchList;
    public CustomWebView webView;
    public SelectableAdapter alternateAdapter;
    public SelectableAdapter artistAdapter2;
    public SelectableAdapter albumAdapter;
    public SelectableAdapter currentAdapter;
    public SelectableAdapter downloadAdapter2;
    public SelectableAdapter albumSongsAdapter;
    public float dragX;
    public SelectableAdapter favouritesAdapter;
    public SelectableAdapter lyricsAdapter3;

    // autoplay, download, can not be moved to settings as pages might not be initilized
    public boolean autoPlay = true;
    public boolean downloading = false;
    public Runnable initRunnable = new InitRunnable(this);

    public AdapterView.OnItemClickListener backListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // A tapped playlist opens the playlist listing at that position. Any open full-screen
            // panel is then closed.
            openListing(pos, 2);
            if (fullScreenPanel.getVisibility() == View.VISIBLE) onBackPressed();
        }
    };

    public AdapterView.OnItemClickListener playlistClickListener = (adapterView, view, pos, id) -> openListing(pos, 5);
    public AdapterView.OnItemClickListener authorClickListener = (adapterView, view, pos, id) -> openListing(pos, 6);
    public String authority = "com.example.songs.provider";
    public String currentPlaylist = "untitled";
    // The array holds one entry per category name.
    public int[] filterBits = new int[categoryNames.length];
    public ArrayList<Track> lyricClips = new ArrayList<>();
    public ArrayList<Track> filteredItems = new ArrayList<>();
    public final DragGridView.DragListener dragListener = new DragGridView.DragListener() {};

    // Start and end of the selected clip, in seconds
    public int pendingIndex = 0;
    public int clipEndSec = 0;

    public enum ListType {

        dList,
        dMaharaja,
        fullScreenMenu,
        playlist,
        artist,

        authors,
        lyrics,

        plAudios,
        mAudio,
        Q,


        fav,
        offline,
        allSongs,
        ls,
        downloadManager,
        arts, storage, bookmark, clip, vedabase,
    }


    public static class Settings {

        public int fontSize = 1;
        public int hue = 360;
        public int minAngle = 1;
        public int noisyAction = 0;
        public int brightness = 1;
        public int imageSize = 360;
        public int angleStep = 1;
        public int gridColumns = 5;
        public int alpha = 245;
        public int backgroundRed = 150;
        public int backgroundGreen = 150;
        public int backgroundBlue = 160;
        public int barHeight = 31;
        public int artMode = 1;
        public int autoPlay = 1;
        public int audioFocusMode = 0;
        public String appUrl = "";
        public String artistName = "";
        public String appShareText = "Hare Krishna\nFound wonderful Vaishnava Songs App.\n@appUrl\nPlease install this light weight App and share with your friends as well.\nThank you\n\nYours";
        public String shareSongMessage = "Hare Krishna\nI am listening to @songUrl.";
        public String lastSearch = "";

        public String alarmUri = "";
        public String backupPath = "";
        public float lyricsScale = 0;

    }

    public static class Track {
        public String title;
        public int type;
        public int index;

        // subType is not stored
        public Track(String s, int i, int subType, int index) {
            title = s;
            type = i;
            this.index = index;
        }
    }

    @Override
    public void onTabSelected(int tabIndex, int pos) {
        switch (tabIndex) {
            case 0:
                // The tab bar is looked up on first use, because this page can be selected before
                // the field is set.
                if (bottomBar2 == null) {

                    bottomBar2 = (SwipeTabLayout) findViewById(R.id.tab);


                }
                ImageButton p = (ImageButton) bottomBar2.findViewById(R.id.addPlaylist);
                switch (pos) {

                    case 0:
                        altSongList.setAdapter(albumAdapter);
                        altSongList.setOnItemClickListener(artistClickListener);
                        // The button shrinks over 250 ms and is hidden after 350 ms, so the
                        // animation ends before it becomes GONE.
                        p.animate().alpha(0).scaleY(0.1f).scaleX(0.1f).setDuration(250L).start();
                        altSongList.postDelayed(() -> {
                            p.setVisibility(View.GONE);
                            findViewById(R.id.initWifi).setVisibility(View.VISIBLE);
                        }, 350L);
                        break;
                    case 1:
                        altSongList.setAdapter(artistAdapter2);
                        altSongList.setOnItemClickListener(backListener);
                        // The button is made visible before the grow animation starts, otherwise
                        // the animation would not be seen.
                        p.setVisibility(View.VISIBLE);
                        p.animate().alpha(1).scaleY(0.6f).scaleX(0.6f).setDuration(250L).start();
                        findViewById(R.id.initWifi).setVisibility(View.GONE);
                        break;
                    case 2:
                        altSongList.setAdapter(currentAdapter);
                        altSongList.setOnItemClickListener(songClickListener);
                        p.animate().alpha(0).scaleY(0.1f).scaleX(0.1f).setDuration(250L).start();
                        altSongList.postDelayed(() -> {
                            p.setVisibility(View.GONE);
                            findViewById(R.id.initWifi).setVisibility(View.VISIBLE);
                        }, 350L);
                        break;
                }
                break;
            case 1:
                // The tab position is mapped through the adapter's indices to a folder index, and
                // curAlbum is shared statically.
                curAlbum = albumAdapter.indices.get(pos);
                albumSongsAdapter = new SelectableAdapter(ListType.mAudio, albumAdapter.indices.get(pos));
                mainList.setAdapter(albumSongsAdapter);
                mainList.setOnItemClickListener(songClickListener);
                SongGroup currentAlbum = SongActivity.folders.get(curAlbum);
                ((TextView) albumHeader.findViewById(R.id.album_name)).setText(Html.fromHtml(currentAlbum.title));
                // The first animation uses duration 0 and jumps the title far above and
                // transparent. The second slides it back in over 300 ms.
                findViewById(R.id.album_name).animate().translationY(MainList.screenWidth * -5).alpha(0).setDuration(0).start();
                findViewById(R.id.album_name).animate().translationY(0).alpha(1).setDuration(300).start();
                if (settings.artMode == 0) {
                    // Album art is looked for in filesDir as "arte_" plus the album sequence. If
                    // the file is missing, the default drawable and the settings colour are used.
                    String fname = "arte_" + currentAlbum.sequence;

                    File artPath = new File(MainList.filesDir, fname);   //Get Album art folder

                    ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
                    if (artPath.exists()) imageView.setImageURI(Uri.fromFile(artPath));
                    else {

                        imageView.setImageResource(R.drawable.haribol);
                        contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

                    }
                }
                selectCategory(curAlbum);
                break;

            case 2:
                // Positions 0 and 1 are the fixed Favourites and Offline tabs, and user playlists
                // start at position 2. This is why openListing sets the tab count to the playlist
                // count plus 2.
                if (pos == 0) {
                    mainList.setAdapter(favouritesAdapter);
                    ((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.fav);
                    drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 4));
                } else if (pos == 1) {

                    ((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.offline);

                    mainList.setAdapter(offlineAdapter);
                    drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 5));

                } else {

                    downloadAdapter2 = new SelectableAdapter(ListType.plAudios, artistAdapter2.indices.get(pos - 2));

                    mainList.setAdapter(downloadAdapter2);

                    ((TextView) albumHeader.findViewById(R.id.album_name)).setText(SongActivity.playlistNames.get(artistAdapter2.indices.get(pos - 2)));
                    drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 0));

                }

                mainList.setOnItemClickListener(songClickListener);


                break;
            case 3:
                if (settings.artMode == 0) {
                    ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
                    imageView.setImageResource(R.drawable.haribol);
                    contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

                }

                ((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.vsongbook);
                mainList.setAdapter(lyricsAdapter3);
                mainList.setOnItemClickListener(playlistClickListener);
                break;
            case 4:
                if (settings.artMode == 0) {
                    ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
                    imageView.setImageResource(R.drawable.haribol);
                    contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

                }
                ((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.ext_storage);
                mainList.setAdapter(null);
                mainList.setOnItemClickListener(null);
                break;


            case 5:

                // The header links to the category's songIds value and shows the category title.
                int selectedId = lyricsAdapter3.indices.get(pos);
                ((TextView) albumHeader.findViewById(R.id.album_name)).setText(Html.fromHtml("<a href = \"" + SongActivity.categories.get(selectedId).songIds + "\">" + SongActivity.categories.get(selectedId).title + "</a>"));
                lyricsAdapter = new SelectableAdapter(ListType.lyrics, selectedId);
                mainList.setAdapter(lyricsAdapter);
                mainList.setOnItemClickListener(authorClickListener);


                if (settings.artMode == 0) {
                    // Category art is stored as "a" plus the category index, and it is fetched in
                    // the background when absent.
                    final String fname = ("a" + selectedId);

                    final File artPath = new File(MainList.filesDir, fname);   //Get Album art folder

                    final ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
                    if (artPath.exists()) imageView.setImageURI(Uri.fromFile(artPath));
                    else {

                        imageView.setImageResource(R.drawable.haribol);
                        contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));
                        new Thread(() -> {

                            downloadFile("https://art.example/" + artPath.getName() + ".jpg", artPath.getName());
                            runOnUiThread(() -> {
                                // The art is applied only if the content page is still showing
                                // page 5, so a late download does not overwrite another page.
                                if (contentPage.pageId == 5) {

                                    imageView.setImageURI(Uri.fromFile(artPath));
                                }
                            });
                        }).start();

                    }


                }
                break;

            case 6: // Lyrics
                mainList.setAdapter(null);
                contentPage.findViewById(R.id.lyricsHolder).setVisibility(View.VISIBLE);
                findViewById(R.id.invertColor).setVisibility(View.VISIBLE);     //open lyrics page
                // pos is replaced by the index into lyricsList from here on.
                pos = lyricsAdapter.indices.get(pos);
                ((TextView) albumHeader.findViewById(R.id.album_name)).setText(SongActivity.lyricsList.get(pos).title);
                // Lyrics starting with "<" are shown as HTML. Other lyrics are centred and set in
                // italics, with each newline turned into a line break.
                String lyrics = loadLyrics(pos, false);
                ((TextView) contentPage.findViewById(R.id.lyrics)).setText(Html.fromHtml(lyrics.startsWith("<") ? lyrics : ("<p style=\"text-align: center; font-style: italic\">" + lyrics.replaceAll("\n", "<br/>") + "</p>")));

                if (settings.artMode == 0) {
                    ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
                    imageView.setImageResource(R.drawable.haribol);
                    // The alpha here is a fixed 240 instead of settings.alpha.
                    contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(240, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

                }
                break;
            case 7:
                switch (pos) {

                    case 0:

                        albumList.setAdapter(new SelectableAdapter(ListType.Q, -1));  // Queue
                        contentPage_2.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
                        findViewById(R.id.volumeControls).setVisibility(View.GONE);
                        break;
                    case 1:

                        ((DragGridView) contentPage_2.findViewById(R.id.list)).setAdapter(null);
                        contentPage_2.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
                        findViewById(R.id.volumeControls).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        ((DragGridView) contentPage_2.findViewById(R.id.list)).setAdapter(null);  // Open lyrics page from playing section
                        contentPage_2.findViewById(R.id.lyricsHolder).setVisibility(View.VISIBLE);
                        findViewById(R.id.volumeControls).setVisibility(View.GONE);

                        bottomBar.findViewById(R.id.invertColor1).setVisibility(View.VISIBLE);

                        // Position 2 returns early so invertColor1 stays visible. Positions 0 and
                        // 1 fall through and hide it, and any other position changes nothing.
                        return;
                    default:
                        return;

                }
                bottomBar.findViewById(R.id.invertColor1).setVisibility(View.GONE);

                break;

        }


    }

    public void createPlaylistDialog(final int pos, final boolean dialogue, final int id) {
        EditText editText = new EditText(self);

        new AlertDialog.Builder(self).setTitle("Create New Playlist").setPositiveButton("Create", (dialogInterface, i) -> {
            currentPlaylist = editText.getText().toString().trim();

            // The names match the fixed Favourites and Offline tabs. The check is case-sensitive
            // and runs after trimming.
            if (currentPlaylist.equals("Favourites") || currentPlaylist.equals("Offline")) {

                alertBuilder.setMessage("Reserved Names!!!\n\n" + currentPlaylist + "\nCan not be used for playlist name").show();

                return;
            }

            // An existing name is reused rather than created again. playlistNames and
            // playlistSongs are always added to together, so their indices stay aligned.
            if (!SongActivity.playlistNames.contains(currentPlaylist)) {
                SongActivity.playlistNames.add(currentPlaylist);
                SongActivity.playlistSongs.add(new ArrayList<>());

            }


            // -10 means create only, with no item to add.
            if (pos == -10)
                alertBuilder.setMessage("You can add bhajans, lectures, albums or other playlists to this playlist by selecting \"Add to Playlist\" option from their context menu.\nIf another playlist with same name already exists, new playlist will not be created.").show();
            else addToPlaylist(pos, dialogue, id);
            artistAdapter2 = new SelectableAdapter(ListType.playlist, -1);

            // Only the playlist tab shows artistAdapter2, so the list is rebound only when that
            // tab is showing.
            if (bottomBar2.count == 1)
                altSongList.setAdapter(artistAdapter2);


        }).setNegativeButton("Cancel", null).setView(editText).show();
    }

    public final void showSearchOverlay(Song selectedItem) {
        fullScreenPanel.setVisibility(View.VISIBLE);
        searchBox.setText(selectedItem.lyricsIndex() < 0 ? "" : SongActivity.lyricsList.get(selectedItem.lyricsIndex()).title);
        searchBox.requestFocus();
        inputManager.toggleSoftInput(0, 0);
        findViewById(R.id.searchSettings).setVisibility(View.GONE);
        findViewById(R.id.sSettings).setVisibility(View.GONE);
        lyricClips.clear();
        // Each lyrics entry adds two search rows, its own title and its category's title. Both
        // rows point at lyrics index i, so a category match still selects that entry.
        for (int i = 0; i < SongActivity.lyricsList.size(); i++) {
            lyricClips.add(new Track(SongActivity.lyricsList.get(i).title, 4, 0, i));
            lyricClips.add(new Track(SongActivity.categories.get(SongActivity.lyricsList.get(i).categoryId).title, 4, 2, i));
        }
        for (int i = 0; i < SongActivity.categories.size(); i++) {
            lyricClips.add(new Track(SongActivity.categories.get(i).title, 3, 0, i));
        }
        // Move the song to the chosen lyrics entry, then restore the normal search handler
        searchList.setOnItemClickListener((adapterView, view, pos, id) -> {
            Track track = filteredItems.get(pos);
            // Integer.valueOf makes this call remove(Object), dropping the song id rather than the
            // element at that position. Removing before adding keeps the id from being listed
            // twice in the target entry.
            SongActivity.lyricsList.get(track.index).songs.remove(Integer.valueOf(selectedItem.id));
            selectedItem.lyricsRef = "" + track.index;
            SongActivity.lyricsList.get(track.index).songs.add(Integer.valueOf(selectedItem.id));
            // The overlay is closed first, and then the normal search handler is put back, so this
            // reassignment handles only one tap.
            onBackPressed();
            searchList.setOnItemClickListener(searchClickListener);
        });
    }

    public void shareClip(File file) {
        File source = new File(MainList.filesDir, "bsrm_" + PlayerState.current.fileId + ".mp3");
        int durationSec = PlayerState.mediaPlayer.getDuration() / 1000;
        int size = (int) source.length();
        // With a 300 s track in a 6,000,000 byte file, pendingIndex 30 and clipEndSec 60 give
        // startByte 600,000 and endByte 1,200,000, so the clip is 600,000 bytes. The clip length
        // is endByte minus startByte, so clipEndSec must be greater than pendingIndex.
        float start = pendingIndex * 1.0F;
        float duration = durationSec;
        float length = size;
        // Byte offsets of the clip, assuming a constant bit rate
        int startByte = (int) (start / duration * length);
        int endByte = (int) (clipEndSec * 1.0F / duration * length);
        // The whole source file is read into memory, and the clip is then copied out of that
        // buffer.
        byte[] data = new byte[size];
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
            in.read(data, 0, size);
            in.close();
            FileOutputStream out = new FileOutputStream(file);
            int clipLength = endByte - startByte;
            byte[] clip = new byte[clipLength];
            System.arraycopy(data, startByte, clip, 0, clipLength);
            out.write(clip);
            out.close();
            // The clip name is recorded only when the read and the write both finish without an
            // IOException.
            SongActivity.clipNames.add(file.getName().replace(".mp3", "") + "$b" + MainList.formatRange(pendingIndex, clipEndSec));
            clipAdapter.notifyDataSetChanged();
        } catch (IOException e) {
        }
        // The share only goes ahead if the target file exists. A file left from an earlier share
        // is sent even if this copy failed.
        if (!file.exists()) {
            return;
        }
        // The stream is offered as a content URI under this activity's authority. Flag 1 is
        // Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen app read it.
        startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("audio/mp3")
                .putExtra("android.intent.extra.STREAM",
                        Uri.parse("content://" + authority + "/" + file.getName()))
                .putExtra("android.intent.extra.TEXT",
                        "\ud83d\udc96  " + getString(R.string.app_name)
                                + " \ud83d\udc96  \n\nhttps://play.google.com/store/apps/details?id=" + getPackageName())
                .addFlags(1), "Share Clip"));
    }

    @Override
    public void onNetworkUnavailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        TextView message = new TextView(self);
        message.setText(R.string.should_play_offline);
        builder.setTitle("Network Not Available").setPositiveButton("Play Offline Audios", (dialogInterface, which) -> {
            PlayerState.current = null;
            player.reset();
            // The bit in the last filterBits entry is OR-ed into barHeight, so tapping again
            // leaves the value unchanged.
            settings.barHeight = settings.barHeight | filterBits[filterBits.length - 1];
            applyFilters();
        }).setNegativeButton("Cancel", null).setView(message).show();
    }

    @Override
    public void toggleChant() {
        if (PlayerState.chantPlayer == null) {
            // If the chant player still cannot be created, the else branch returns without
            // touching the button or the play state.
            initChantPlayer();
        }
        MediaPlayer chant = PlayerState.chantPlayer;
        ImageButton button;
        int icon;
        if (chant != null && chant.isPlaying()) {
            PlayerState.chantPlayer.pause();
            button = (ImageButton) findViewById(R.id.playPauseChantWithSP);
            icon = android.R.drawable.ic_media_play;
        } else {
            MediaPlayer current = PlayerState.chantPlayer;
            if (current == null) {
                return;
            }
            current.start();
            button = (ImageButton) findViewById(R.id.playPauseChantWithSP);
            icon = android.R.drawable.ic_media_pause;
        }
        button.setImageResource(icon);
        updatePlayState();
    }

    public void openListing(int tab, int type) {
        if (type == 2) {
            // The two extra tabs are Favourites and Offline. Dragging is enabled only in this
            // playlist listing.
            contentPage.tabCount = SongActivity.playlistNames.size() + 2;
            contentPage.pageId = 2;
            contentPage.refresh();
            mainList.setDragListener(dragListener);
            ((ImageView) contentPage.findViewById(R.id.arte)).setImageResource(R.drawable.haribol);
            contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));
        } else {
            // Type 3 has a single tab. Type 5 uses the number of categories, and the remaining
            // types use the lyric count of the category in lyricsAdapter.
            int count = 1;
            if (type == 1) {
                count = SongActivity.folders.get(albumAdapter.listId).songs.size();
            } else if (type != 3) {
                count = (type == 5 ? SongActivity.categories : SongActivity.categories.get(lyricsAdapter.listId).lyricIds).size();
            }
            contentPage.tabCount = count;
            contentPage.pageId = type;
            contentPage.refresh();
            mainList.setDragListener(null);
        }
        View view;
        // For lyrics, the search view is hidden instead of lyricsHolder, which stays visible.
        if (type == 6) {
            mainList.setAdapter(null);
            contentPage.findViewById(R.id.lyricsHolder).setVisibility(View.VISIBLE);
            findViewById(R.id.invertColor).setVisibility(View.VISIBLE);
            view = findViewById(R.id.search);
        } else {
            view = contentPage.findViewById(R.id.lyricsHolder);
        }
        view.setVisibility(View.GONE);
        albumHeader.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = albumHeader.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F);
        long duration = 300;
        animator.setDuration(duration).start();
        // The tab bar fades out while the header and content page animate in over the same 300 ms.
        bottomBar2.animate().alpha(0.0F).setDuration(duration).start();
        contentPage.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).setDuration(duration).start();
        contentPage.setTabButtons(tab);
    }

}
