package app.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import app.receiver.PlayerState;
import app.ui.DragGridView;
import app.ui.DraggableFrame;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends AppBase
        implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {
    public static SelectableAdapter offlineAdapter;
    public static AlertDialog.Builder alertBuilder;
    public static int currentFolder = 0;
    // SimpleDateFormat is not thread-safe, so this shared instance should only be used from one
    // thread.
    public static SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE MMM dd, yyyy", Locale.getDefault());
    public static Settings settings = new Settings();
    public SelectableAdapter queueAdapter;
    public View shareView;
    public View bottomBar;
    public View bookView;
    public View leftControl;
    public View rightControl;
    public View chantPanel;
    public long timeOffset;
    public SwipeTabLayout bottomBar2;
    public PlayerState player;
    public SwipeTabLayout contentPage;
    public SwipeTabLayout contentPage2;
    public PlayerPanel blurredBackground;
    public SwipeDrawer navigator;
    public SeekBar seekBar;
    public SwipeDrawer bookmarkPanel;
    public SeekBar seekBar2;
    public ProgressDialog progressDialog;
    public DragGridView storageList;
    public TextView countText;
    public DraggableFrame webContainer;
    public TextView durationText;
    public DraggableFrame bottomControls;
    public SelectableAdapter albumAdapter;
    public SelectableAdapter albumSongsAdapter;
    public SelectableAdapter favouritesAdapter;
    public boolean autoPlay = true, invertColors = false;
    public int chantFabVisibility = View.GONE;
    public boolean chantPaused = false;
    public boolean[] panelFlags = {true, true, false, false};
    // Column order is file name, album, author, date, then part name, matching the strF arrays
    // built in buildVisibleItems.
    public boolean[] columnFlags = {true, true, true, true, true};
    public ArrayList<Track> lyricClips = new ArrayList<>();
    public ArrayList<Track> filteredItems = new ArrayList<>();
    // Shows the floating view, and expands the blurred panel only when the full-screen player is
    // not visible.
    public Runnable showOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            floatingView.setVisibility(View.VISIBLE);
            if (bottomBar.getVisibility() != View.VISIBLE) {
                blurredBackground.expand();
            }
        }
    };
    public int chantPosition = 0;
    public int chantDuration = 0;

    public static class Track {
        public String title;
        public int type;
        public int index;

        public Track(String title, int type, int column, int index) {
            this.title = title;
            this.type = type;
            this.index = index;
        }
    }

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
        arts,
        storage,
        bookmark,
        clip,
        vedabase
    }

    public void refreshNowPlaying() {
        if (PlayerState.current == null) PlayerState.current = songs.get(0);

        // The song's day number counts whole days after timeOffset
        String date_place = (PlayerState.current.day == 0L) ? partNames[PlayerState.current.pageIndex] : dateFormat2.format(PlayerState.current.day * 3600000L * 24L + timeOffset) + " " + partNames[PlayerState.current.pageIndex];

        ((TextView) findViewById(R.id.date_place_)).setText(date_place);
        ((TextView) findViewById(R.id.title1)).setText(PlayerState.current.fileName);
        ((TextView) findViewById(R.id.title_)).setText(PlayerState.current.fileName);

        ((TextView) findViewById(R.id.artist1)).setText(folders.get(PlayerState.current.folderIndex).folderName);
        ((TextView) findViewById(R.id.artist_)).setText(folders.get(PlayerState.current.folderIndex).folderName);

        ((ImageButton) findViewById(R.id.audio_focus_mode)).setImageResource(PlayerState.audioFocusIcons[settings.audioFocusMode]);

        // getPlaybackParams needs API 23. Any exception it throws leaves the speed label
        // unchanged.
        if (Build.VERSION.SDK_INT >= 23 && PlayerState.mediaPlayer != null) {
            try {
                ((Button) findViewById(R.id.speed)).setText(String.format("%s \u00d7", PlayerState.mediaPlayer.getPlaybackParams().getSpeed()));
            } catch (Exception e) {
            }
        }

        // ci stays -1 when the song has no lyrics. Otherwise it is the category of those lyrics.
        int ci = (PlayerState.current.getCategoryId() < 0) ? -1 : lyricsList.get(PlayerState.current.getCategoryId()).categoryIndex;
        ArrayList<ArrayList<String>> labels = PlayerState.current.getAllLabels();
        TextView popupAuthor = findViewById(R.id.author_);
        // labels holds three parallel lists. Entry 0 holds the page keys passed to
        // loadVedabasePage, entry 1 the menu titles, and the first item of entry 2 is shown as the
        // author.
        if (labels != null) {
            popupAuthor.setText(String.format("%s ", labels.get(2).get(0)));
            if (Build.VERSION.SDK_INT >= 21)
                popupAuthor.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(android.R.drawable.arrow_down_float), null);
            popupAuthor.setBackgroundResource(R.drawable.rect);
            popupAuthor.setOnClickListener(view -> {
                PopupMenu popup = new PopupMenu(self, view);
                for (int j = 0; j < labels.get(0).size(); j++)
                    popup.getMenu().add(0, j, j, labels.get(1).get(j));
                popup.setOnMenuItemClickListener(item -> {
                    // The menu item's order equals its position j, so it indexes straight back
                    // into the page keys.
                    loadVedabasePage(labels.get(0).get(item.getOrder()));
                    return false;
                });
                popup.show();
            });

        } else {
            popupAuthor.setBackgroundColor(Color.argb(0, 0, 0, 0));
            // The first and last categories never get a "by" line, only those strictly between
            // them.
            popupAuthor.setText((ci > 0 && ci < categories.size() - 1) ? "by " + categories.get(ci).categoryName : "");
            popupAuthor.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Artwork is looked up by song number. A negative number means the song has none, so the
        // folder's number is used instead.
        String fileName = "arte_" + PlayerState.current.number;
        if (PlayerState.current.number < 0)
            fileName = "arte_" + folders.get(PlayerState.current.folderIndex).number;
        // Also records the playing song's folder as currentFolder.
        selectCategory(currentFolder = PlayerState.current.folderIndex);

        /*Download image*/
        ImageView arte = navigator.findViewById(R.id.arte), arte2 = bottomBar.findViewById(R.id.arte), arte_ = findViewById(R.id.arte_), blurredArte = findViewById(R.id.blurredArte);
        File imgFile = new File(AppConfig.filesDir, fileName);
        // A file of 20 bytes or less is treated as missing, so a truncated or empty download falls
        // back to the placeholder and triggers a fresh download.
        if (imgFile.exists() && imgFile.length() > 20L) {
            arte.setImageURI(Uri.fromFile(imgFile));
            arte2.setImageURI(Uri.fromFile(imgFile));

            arte_.setImageURI(Uri.fromFile(imgFile));
            blurredArte.setImageURI(Uri.fromFile(imgFile));
        } else {

            arte2.setImageResource(R.drawable.haribol);

            blurredArte.setImageResource(R.drawable.haribol);

            String finalFileName = fileName;
            // The download runs off the UI thread, and the views are touched again only inside
            // runOnUiThread.
            new Thread(() -> {
                downloadFile("https://artwork-host.example/" + finalFileName, imgFile.getName());

                runOnUiThread(() -> {
                    // A failed or too-small download switches the song to its folder's artwork
                    // number, so the refresh that follows builds the folder's file name instead.
                    if (!imgFile.exists() || imgFile.length() <= 20L)
                        PlayerState.current.number = folders.get(PlayerState.current.folderIndex).number;
                    refreshNowPlaying();
                });
            }).start();
        }


        // A category id of -1 means the song has no lyrics. The newlines pad the message toward
        // the middle of the scrolling view.
        if (PlayerState.current.getCategoryId() == -1)
            ((TextView) contentPage2.findViewById(R.id.lyrics)).setText("\n\n\n\n\n\n\n\n\nLyrics not available\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
        else {
            // Text that starts with "<" is rendered as HTML as it is. Plain text is wrapped in a
            // centred italic paragraph, with each newline turned into a line break.
            String text = loadLyrics(PlayerState.current.getCategoryId(), false);
            ((TextView) contentPage2.findViewById(R.id.lyrics)).setText(Html.fromHtml(text.startsWith("<") ? text : "<p style=\"text-align: center; font-style: italic\">" + text.replaceAll("\n", "<br/>") + "</p>"));
        }
    }

    // Sets which groups the search list draws from. Index 1 means the current page's list, index 2
    // means every song, folder and playlist, and index 3 means lyrics and categories. This method
    // never sets index 2.
    public void updatePanelFlags() {
        // On the authors (3) or lyrics (5) page, while the bottom bar is not fully opaque, the
        // search covers all lyrics and categories instead of the page list.
        if (bottomBar2.getAlpha() != 1f && (contentPage.pageId == 3 || contentPage.pageId == 5)) {
            panelFlags[0] = true;
            panelFlags[1] = false;
            panelFlags[2] = false;
            panelFlags[3] = true;
        } else {
            panelFlags[0] = true;
            panelFlags[1] = true;
            panelFlags[2] = false;
            panelFlags[3] = false;
        }
    }

    public void showShareSettings() {
        // Closes the full-screen player first when it is showing.
        if (bottomBar.getVisibility() == View.VISIBLE) onBackPressed();

        ((EditText) shareView.findViewById(R.id.appShareTxt)).setText(settings.appShareText);
        ((EditText) shareView.findViewById(R.id.songShareTxt)).setText(settings.shareSongMessage);
        ((Button) shareView.findViewById(R.id.becomingNoisyAction)).setText(PlayerState.noisyLabels[settings.noisyAction]);
        ((Button) shareView.findViewById(R.id.shakeAction)).setText(PlayerState.shakeLabels[settings.shakeAction]);

        String bp = settings.notificationSoundPath;
        ((Button) findViewById(R.id.sp_not_sound)).setText(bp.substring(bp.lastIndexOf('/') + 1));

        ((CheckBox) findViewById(R.id.showFab)).setChecked(settings.showFab == 1);

        ((CheckBox) findViewById(R.id.fixedBackground)).setChecked(settings.fixedBackground == 1);

        ((CheckBox) findViewById(R.id.offlineVedabase)).setChecked(settings.offlineVedabase == 1);

        updateTimeButton();

        /*Show storage info*/
        navigator.hideImmediately();

        // queueAdapter is reused here for the storage list, replacing any earlier adapter.
        queueAdapter = new SelectableAdapter(ListType.storage, -1);
        storageList.setAdapter(queueAdapter);
        ViewGroup.LayoutParams layoutParams = storageList.getLayoutParams();
        // Height grows linearly with entry count. For example, 4 entries with a 10 px unit give
        // 6.9 × 4 × 10 = 276 px.
        layoutParams.height = (int) (6.9 * queueAdapter.count * AppConfig.screenWidth);
        storageList.setLayoutParams(layoutParams);

        shareView.setVisibility(View.VISIBLE);
    }

    public void buildVisibleItems() {
        // Cleared first so repeated calls rebuild the list rather than append to it.
        lyricClips.clear();

        if (panelFlags[1]) {
            if (bottomBar2.getAlpha() == 1f) {
                switch (bottomBar2.currentTab) {
                    case 0: //albums
                        for (int i = 0; i < albumAdapter.indices.size(); i++)
                            lyricClips.add(new Track(folders.get(albumAdapter.indices.get(i)).folderName, 1, 0, i));
                        break;
                    case 1: //playlists
                        for (int i = 0; i < playlistNames.size(); i++)
                            lyricClips.add(new Track(playlistNames.get(i), 2, 0, i));
                        break;
                    case 2: //EVERYTHING
                        for (Song song : songs) {
                            String author = (song.getCategoryId() == -1) ? "" : categories.get(lyricsList.get(song.getCategoryId()).categoryIndex).categoryName;

                            String alb = folders.get(song.folderIndex).folderName;
                            // Worked example: day 2 gives 2 × 86,400,000 = 172,800,000 ms past
                            // timeOffset. The long literals keep the product from overflowing int.
                            String date = (song.day == 0L) ? "" : dateFormat2.format(song.day * 3600000L * 24L + timeOffset);
                            String[] strF = {song.fileName, alb, author, date, partNames[song.pageIndex]};

                            for (int i = 0; i < 5; i++) {
                                // Each song adds one entry per enabled, non-empty field, up to
                                // five, and all of them carry the same song index.
                                if (columnFlags[i] && !strF[i].isEmpty())
                                    lyricClips.add(new Track(strF[i], 0, i, song.index));
                            }
                        }
                        break;

                }
            } else {
                switch (contentPage.pageId) {
                    case 1: //songs
                        for (int i : albumSongsAdapter.indices) {
                            Song song = songs.get(i);
                            String author = (song.getCategoryId() == -1) ? "" : categories.get(lyricsList.get(song.getCategoryId()).categoryIndex).categoryName;

                            String alb = folders.get(song.folderIndex).folderName;
                            String date = (song.day == 0L) ? "" : dateFormat2.format(song.day * 3600000L * 24L + timeOffset);
                            String[] strF = {song.fileName, alb, author, date, partNames[song.pageIndex]};

                            for (int ii = 0; ii < 5; ii++) {
                                if (columnFlags[ii] && !strF[ii].isEmpty())
                                    lyricClips.add(new Track(strF[ii], 0, ii, song.index));
                            }
                        }
                        break;
                    case 2://fav
                        ArrayList<Integer> current;
                        if ((contentPage.currentTab == 0))
                            current = favouritesAdapter.indices;
                        else if (contentPage.currentTab == 1)
                            current = offlineAdapter.indices;
                        else current = playlistSongs.get(contentPage.currentTab - 2);

                        for (int index : current) {
                            Song song = songs.get(index);
                            String author = (song.getCategoryId() == -1) ? "" : categories.get(lyricsList.get(song.getCategoryId()).categoryIndex).categoryName;
                            String alb = folders.get(song.folderIndex).folderName;
                            String date = (song.day == 0L) ? "" : dateFormat2.format(song.day * 3600000L * 24L + timeOffset);
                            String[] strF = {song.fileName, alb, author, date, partNames[song.pageIndex]};

                            for (int ii = 0; ii < 5; ii++) {
                                if (columnFlags[ii] && !strF[ii].isEmpty())
                                    lyricClips.add(new Track(strF[ii], 0, ii, song.index));
                            }
                        }
                        break;
                    case 3://authors
                        for (int i = 0; i < categories.size(); i++)
                            lyricClips.add(new Track(categories.get(i).categoryName, 3, 0, i));
                        break;
                    case 5://lyrics
                        for (int index : categories.get(contentPage.currentTab).lyricIndices) {
                            lyricClips.add(new Track(lyricsList.get(index).lyricsTitle, 4, 0, index));
                        }
                        break;
                }
            }
        } else {
            if (panelFlags[2]) {
                for (Song song : songs) {
                    String author = (song.getCategoryId() == -1) ? "" : categories.get(lyricsList.get(song.getCategoryId()).categoryIndex).categoryName;

                    String alb = folders.get(song.folderIndex).folderName;
                    String date = (song.day == 0L) ? "" : dateFormat2.format(song.day * 3600000L * 24L + timeOffset);
                    String[] strF = {song.fileName, alb, author, date, partNames[song.pageIndex]};

                    for (int i = 0; i < 5; i++) {
                        if (columnFlags[i] && !strF[i].isEmpty())
                            lyricClips.add(new Track(strF[i], 0, i, song.index));
                    }
                }

                for (int i = 0; i < folders.size(); i++)
                    lyricClips.add(new Track(folders.get(i).folderName, 1, 0, i));

                for (int i = 0; i < playlistNames.size(); i++)
                    lyricClips.add(new Track(playlistNames.get(i), 2, 0, i));
            }
            if (panelFlags[3]) {

                for (int i = 0; i < lyricsList.size(); i++) {
                    lyricClips.add(new Track(lyricsList.get(i).lyricsTitle, 4, 0, i));
                    // Each lyric is listed twice, once by title and once by its category name, and
                    // both entries point at the same lyric index.
                    lyricClips.add(new Track(categories.get(lyricsList.get(i).categoryIndex).categoryName, 4, 2, i));
                }

                for (int i = 0; i < categories.size(); i++)
                    lyricClips.add(new Track(categories.get(i).categoryName, 3, 0, i));
            }

        }
        // Sorting ignores case. Collections.sort is stable, so equal titles keep their insertion
        // order.
        Collections.sort(lyricClips, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
        filteredItems.clear();
        // The filter always starts from the full, sorted list.
        filteredItems.addAll(lyricClips);
    }

    public void updateControlColors() {
        ((ImageButton) findViewById(R.id.shuffle)).setColorFilter(player.shuffle ? 0xFFD81B60 : 0xFF888888);
        // The favourites lookup can throw for the current index. It is logged so the remaining
        // buttons still update.
        try {
            ((ImageButton) findViewById(R.id.like_)).setColorFilter(favourites.get(PlayerState.current.index) ? 0xFFD81B60 : 0xFF888888);
        } catch (Exception e) {
            Log.e("err", Objects.requireNonNull(e.getMessage()));
        }
        ImageButton repeatButton = findViewById(R.id.repeat);

        // 0 is repeat-one and 1 is repeat-all, both pink. 2 greys out whatever icon was last set.
        switch (player.repeatMode) {
            case 0:
                repeatButton.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                repeatButton.setColorFilter(0xFFD81B60);
                break;
            case 1:
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dp);
                repeatButton.setColorFilter(0xFFD81B60);
                break;
            case 2:
                repeatButton.setColorFilter(0xFF888888);
        }
    }

    public void enterFullScreen() {
        // Without a current song there is nothing to show, so the layout stays as it is.
        if (PlayerState.current == null) return;
        if (isReady()) {
            bottomBar.setVisibility(View.VISIBLE);

            navigator.hideImmediately();
            bookmarkPanel.close();
            blurredBackground.collapse();
            blurredBackground.findViewById(R.id.blurredArte).animate().alpha(0f).setDuration(300L).start();
            blurredBackground.findViewById(R.id.blurredArte).setVisibility(View.GONE);
            blurredBackground.findViewById(R.id.blurredArte_).setVisibility(View.GONE);

            contentPage2.setVisibility(View.GONE);
            findViewById(R.id.menu_full_screen).setVisibility(View.GONE);

            webContainer.setVisibility(View.GONE);
            bottomControls.setVisibility(View.GONE);
            bookView.setVisibility(View.GONE);
            // Positions are in screenWidth units. With a unit of 10 px on a 1080 px screen, the
            // left control sits at 61 px and the right one at 1080 − 81 = 999 px.
            leftControl.setX(AppConfig.screenWidth * 6.1f);
            rightControl.setX(AppConfig.screenSize.x - AppConfig.screenWidth * 8.1f);

            // Entering full screen restarts the chant count from zero.
            chantPosition = 0;
            // The duration is in milliseconds and is stored as whole seconds. This assumes the
            // main player already exists.
            chantDuration = PlayerState.mediaPlayer.getDuration() / 1000;
            countText.setText("");
            durationText.setText("");
            chantPanel.setVisibility(View.VISIBLE);
        }
    }

    public void showChantController() {
        onTapped();
        bottomControls.setVisibility(View.GONE);
        contentPage2.setVisibility(View.GONE);
        blurredBackground.setVisibility(View.GONE);
        findViewById(R.id.menu_full_screen).setVisibility(View.GONE);

        ImageView arte2 = bottomBar.findViewById(R.id.arte);
        // The chant screen always uses artwork 0, falling back to the bundled image.
        File imgFile = new File(AppConfig.filesDir, "arte_" + 0);
        findViewById(R.id.chantWithSPController).setVisibility(View.VISIBLE);
        if (imgFile.exists()) arte2.setImageURI(Uri.fromFile(imgFile));
        else arte2.setImageResource(R.drawable.sp);
    }

    public void playChant() {
        File file = new File(AppConfig.filesDir, "srila_prabhupada_chanting.mp3");
        // Without the downloaded chant file, the user gets an alert and no player is created.
        if (!file.exists()) {
            alertBuilder.setMessage("Sorry!\nSrila Prabhupada Chant is unavailable now.\n\nPlease try in a while.").show();
            return;
        }

        // Resuming only clears the pause flag. Nothing in this method restarts playback.
        if (chantPaused) {
            chantPaused = false;
        } else {
            // The chant player is created once, and later calls while it exists do nothing here.
            if (PlayerState.chantPlayer == null) {
                PlayerState.chantPlayer = new MediaPlayer();
                try {
                    PlayerState.chantPlayer.setDataSource(Uri.fromFile(file).toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The listener is set before prepareAsync, so playback, looping and the
                // notification start only once preparation finishes.
                PlayerState.chantPlayer.setOnPreparedListener(mediaPlayer1 -> {
                    mediaPlayer1.start();
                    chantFabVisibility = View.VISIBLE;
                    findViewById(R.id.chantWithSPFAB).setVisibility(View.VISIBLE);
                    hideQuickBall(findViewById(R.id.chantWithSPFAB));

                    mediaPlayer1.setLooping(true);
                    showChantNotification();
                });
                PlayerState.chantPlayer.prepareAsync();
            }
        }
    }

    public void scheduleRefresh() {
        // Posting on bottomControls runs the margin update on the UI thread 300 ms later.
        bottomControls.postDelayed(this::updateWebViewMargin, 300L);
    }

}
