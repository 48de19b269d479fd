/*
 * Runs the one-time setup of the main screen against its BaseActivity2: it loads the catalogue,
 * looks up views into the activity's fields, attaches the activity's shared listeners and builds a
 * SelectableAdapter for each list type. When the service is bound and the launch intent has not
 * yet been handled, it handles that intent, starts playback if a media player exists and starts
 * loadRunnable on a new thread. A posted block then fades the r view and swaps in artwork about
 * three seconds after startTime. Last, when no favourites backup file exists, the songs of folder
 * 1 are linked to lyrics entries by name.
 */
package app.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mayank.srilaprabhupadavani.R;

import java.io.File;
import java.text.ParseException;
import java.util.Objects;

import app.receiver.PlayerState;
import app.ui.DragGridView;

public class InitRunnable implements Runnable {
    public final BaseActivity2 activity;

    public InitRunnable(BaseActivity2 baseActivity2) {
        this.activity = baseActivity2;
    }

    @Override
    public void run() {
        // startTime is read again near the end to size the delay of the posted block, so it must
        // be set before the slow steps below.
        activity.startTime = System.currentTimeMillis();
        // The r view grows by 5% and dims to 0.9 alpha over 3580 ms; the posted block at the end
        // fades it to 0.
        activity.findViewById(R.id.r).animate().scaleY(1.05f).scaleX(1.05f).alpha(0.9f).setDuration(3580).start();
        try {
            // On a ParseException timeStamp keeps its previous value.
            activity.timeStamp = Objects.requireNonNull(activity.dateFormat.parse("1950-01-01")).getTime();
        } catch (ParseException ignored) { }
        // The class name is the lock's tag.
        BaseActivity.wakeLock = ((PowerManager) Objects.requireNonNull(this.activity.getSystemService(Context.POWER_SERVICE))).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, InitRunnable.class.getName());
        // contentResolver, alertBuilder, wifiManager and the vedabase, offline and arts adapters
        // are static fields, so each run replaces the values shared by every BaseActivity2.
        BaseActivity2.contentResolver = activity.getContentResolver();
        BaseActivity2.alertBuilder = new AlertDialog.Builder(activity.self);
        // The catalogue and the user's data come first: the lists and the now-playing views built below read them.
        activity.loadCatalogue();
        this.activity.progressView = this.activity.findViewById(R.id.updating_resources);
        // A duration of 0 makes the view fully opaque at once instead of fading in.
        this.activity.progressView.animate().alpha(1f).setDuration(0).start();
        this.activity.playerPanel = this.activity.findViewById(R.id.bottom_drawer);
        this.activity.fullPlayer = this.activity.findViewById(R.id.fullscreen_player);

        this.activity.clipStartHandle = this.activity.findViewById(R.id.startPos);
        this.activity.clipStartHandle.setOnTouchListener(activity.clipTouchListener);
        this.activity.clipEndHandle = this.activity.findViewById(R.id.endPos);
        this.activity.clipEndHandle.setOnTouchListener(activity.clipTouchListener);

        this.activity.clipStartText = this.activity.findViewById(R.id.tStartPos);
        this.activity.clipEndText = this.activity.findViewById(R.id.tEndPos);
        this.activity.clipPanel = this.activity.findViewById(R.id.clipContainer);
        // updateRunnable runs once, synchronously, only after the clip handles, texts and panel
        // are found.
        this.activity.updateRunnable.run();

        this.activity.wifiPanel = this.activity.findViewById(R.id.wifi);
        // Looked up from the application context rather than from the activity.
        BaseActivity2.wifiManager = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The dialog is only configured here, as an indeterminate horizontal bar labelled
        // Buffering; this method never shows it.
        this.activity.progressDialog = new ProgressDialog(activity.self);
        this.activity.progressDialog.setMessage("Buffering");
        this.activity.progressDialog.setIndeterminate(true);
        this.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        this.activity.alphaSeekBar = this.activity.findViewById(R.id.alpha);
        // All four channel bars share colorSeekListener, and applyBackground runs only after all
        // of them are found.
        this.activity.alphaSeekBar.setOnSeekBarChangeListener(activity.colorSeekListener);
        this.activity.redSeekBar = this.activity.findViewById(R.id.red);
        this.activity.redSeekBar.setOnSeekBarChangeListener(activity.colorSeekListener);
        this.activity.greenSeekBar = this.activity.findViewById(R.id.green);
        this.activity.greenSeekBar.setOnSeekBarChangeListener(activity.colorSeekListener);
        this.activity.blueSeekBar = this.activity.findViewById(R.id.blue);
        this.activity.blueSeekBar.setOnSeekBarChangeListener(activity.colorSeekListener);
        this.activity.applyBackground();

        this.activity.inputManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.activity.navigator = this.activity.findViewById(R.id.d);
        this.activity.bookmarkPanel = this.activity.findViewById(R.id.rd);
        this.activity.prefsPanel = this.activity.findViewById(R.id.pref);
        this.activity.albumHeader = this.activity.findViewById(R.id.album_holder);

        // setupViews runs here and again below, once before and once after homeTabs, homeList and
        // mainList are assigned.
        this.activity.setupViews();
        this.activity.homeTabs = this.activity.findViewById(R.id.tab);
        this.activity.homeList = this.activity.homeTabs.findViewById(R.id.list);
        this.activity.homeList.setOnItemLongClickListener(activity.songLongClickListener);
        // The second SelectableAdapter argument is -1 for every list type built here except
        // lyrics, which gets 0.
        this.activity.playlistsAdapter = this.activity.new SelectableAdapter(BaseActivity2.ListType.playlist,-1);
        this.activity.homeTabs.setTabButtons(0);
        ((TextView) this.activity.albumHeader.findViewById(R.id.album_name)).setMovementMethod(LinkMovementMethod.getInstance());

        this.activity.contentPage = this.activity.findViewById(R.id.holder_tab);
        // The content page's three tab buttons are hidden, leaving its list without tab buttons.
        this.activity.contentPage.findViewById(R.id.tab1_).setVisibility(View.GONE);
        this.activity.contentPage.findViewById(R.id.tab2_).setVisibility(View.GONE);
        this.activity.contentPage.findViewById(R.id.tab3_).setVisibility(View.GONE);
        // mainList and playerList get the same click, drag and long-click listeners, so song
        // actions behave alike in both lists.
        this.activity.mainList = this.activity.contentPage.findViewById(R.id.list);
        this.activity.mainList.setOnItemClickListener(activity.songClickListener);
        this.activity.mainList.setDragListener(activity.dragListener);
        this.activity.mainList.setOnItemLongClickListener(activity.songLongClickListener);
        this.activity.setupViews();
        this.activity.authorsAdapter = this.activity.new SelectableAdapter(BaseActivity2.ListType.authors, -1);
        this.activity.lyricsAdapter = this.activity.new SelectableAdapter(BaseActivity2.ListType.lyrics, 0);
        BaseActivity2.vedabaseAdapter = this.activity.new SelectableAdapter(BaseActivity2.ListType.vedabase,-1);
        BaseActivity2.offlineAdapter = this.activity.new SelectableAdapter(BaseActivity2.ListType.offline, -1);
        BaseActivity2.artsAdapter = this.activity.new SelectableAdapter(BaseActivity2.ListType.arts,-1);

        this.activity.fullScreenList = this.activity.findViewById(R.id.fullscreen_player_menu_list);
        this.activity.playerTabs = this.activity.findViewById(R.id.fst);
        this.activity.playerTabs.pageId = 7;
        this.activity.playerTabs.setTabButtons(1);
        this.activity.playerTabs.findViewById(R.id.tabs_).setVisibility(View.GONE);
        // Offsets are multiples of tenDp, so they scale with the device: the divider moves
        // up three widths and the container down one.
        this.activity.playerTabs.findViewById(R.id.divider_).animate().translationY(-3 * BaseActivity.tenDp).start();
        this.activity.playerTabs.findViewById(R.id.container).animate().translationY(BaseActivity.tenDp).start();
        this.activity.playerList = this.activity.playerTabs.findViewById(R.id.list);
        this.activity.playerList.setOnItemClickListener(activity.songClickListener);
        this.activity.playerList.setDragListener(activity.dragListener);
        this.activity.playerList.setOnItemLongClickListener(activity.songLongClickListener);

        this.activity.volumeText = this.activity.findViewById(R.id.percent);
        this.activity.findViewById(R.id.songVolume).setOnTouchListener(activity.volumeTouchListener);
        this.activity.findViewById(R.id.deviceVolume).setOnTouchListener(activity.volumeTouchListener);
        // isVolumeFixed exists only from Lollipop on; the version test comes first so the && never
        // reaches the call on older devices, where the device volume control stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PlayerState.audioManager.isVolumeFixed()) {
            this.activity.findViewById(R.id.deviceVolume).setVisibility(View.GONE);
        }
        // The top volume index of the music stream, read once here.
        this.activity.maxStreamVolume = PlayerState.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.activity.findViewById(R.id.volumeControls).setOnTouchListener(VolumeControlsTouchHandler.INSTANCE);

        // Any touch on the player artwork empties the menu list by removing its adapter, and
        // returns false so the touch still reaches the view.
        this.activity.fullPlayer.findViewById(R.id.arte).setOnTouchListener((view, motionEvent) -> {
            this.activity.fullScreenList.setAdapter(null);
            return false;
        });

        // Positions 0 to 4 open the playlist menu, open the album, press share, toggle the
        // favourite and open search; with no current song nothing runs, and in every case the
        // adapter is removed so the menu empties after one pick.
        this.activity.fullScreenList.setOnItemClickListener((adapterView, view, position, l) -> {
            SongActivity.Song currentSong;
            if ((currentSong = PlayerState.currentSong) != null) {
                switch (position) {
                    case 0:
                        activity.showPlaylistMenu(view, currentSong.index, -1, false); break;
                    // Two back presses come before openAlbum, which reads PlayerState.currentSong
                    // again instead of the local copy.
                    case 1: activity.onBackPressed();
                        activity.onBackPressed();
                        activity.openAlbum(PlayerState.currentSong.folderIndex); break;
                    case 2: activity.findViewById(R.id.share).performClick(); break;
                    case 3: activity.toggleFavourite(-1); break;
                    case 4: BaseActivity2.openSearchOverlay(activity, currentSong); break;
                }
            }
            activity.fullScreenList.setAdapter(null);
        });

        this.activity.vedabaseTile = this.activity.findViewById(R.id.t);
        this.activity.searchPanel = this.activity.findViewById(R.id.ts);

        this.activity.searchBox = this.activity.findViewById(R.id.search_view);
        this.activity.searchBox.addTextChangedListener(new SearchTextWatcher(this));
        this.activity.searchList = activity.findViewById(R.id.searchList);
        // The search list starts with no adapter; SearchTextWatcher attaches a ResultsAdapter as
        // the user types and removes it when the box is emptied.
        this.activity.searchList.setAdapter(null);
        this.activity.searchList.setOnItemClickListener(this.activity.searchResultClickListener);

        this.activity.buttonIds = new int[]{R.id.playPause, R.id.playPause1};
        this.activity.seekBar = this.activity.findViewById(R.id.seekBar);
        this.activity.seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));
        // Forward and revert share seekTouchListener, which picks the seek direction from the view
        // id.
        this.activity.findViewById(R.id.forward).setOnTouchListener(activity.seekTouchListener);
        this.activity.findViewById(R.id.revert).setOnTouchListener(activity.seekTouchListener);
        // A selected TextView is what lets a marquee-ellipsized text scroll.
        this.activity.findViewById(R.id.album_name).setSelected(true);
        this.activity.findViewById(R.id.artist_).setSelected(true);
        this.activity.findViewById(R.id.artist1).setSelected(true);

        this.activity.findViewById(R.id.h).setVisibility(View.VISIBLE);
        this.activity.refreshNowPlaying();
        // layoutReady is set only after every view field above is assigned, and before
        // handleIntent can run.
        this.activity.layoutReady = true;
        // started stops a second run from handling the launch intent again.
        if (this.activity.serviceBound && !this.activity.started) {
            this.activity.started = true;
            this.activity.handleIntent(this.activity.getIntent());
            // loadRunnable runs on its own thread, off the thread running this setup.
            if (PlayerState.mediaPlayer != null) this.activity.player.startPlayback();
            new Thread(this.activity.loadRunnable).start();
        }

        // Without a chant player the button keeps its layout visibility.
        if (PlayerState.chantPlayer != null) this.activity.findViewById(R.id.chantWithSPFAB).setVisibility(View.VISIBLE);
        // The button gets quickBallTouchListener whether or not it was made visible above.
        this.activity.findViewById(R.id.chantWithSPFAB).setOnTouchListener(activity.quickBallTouchListener);

        // The quick ball and its menu share the same touch listener as the chant button.
        this.activity.quickBallButton = this.activity.findViewById(R.id.quickBall);
        this.activity.quickBallButton.setOnTouchListener(activity.quickBallTouchListener);
        this.activity.quickMenu = this.activity.findViewById(R.id.iq);
        this.activity.quickMenu.setOnTouchListener(activity.quickBallTouchListener);

        ((DragGridView) this.activity.findViewById(R.id.rd_list)).setAdapter(this.activity.bookmarkAdapter = this.activity.new SelectableAdapter(BaseActivity2.ListType.bookmark,-1));
        // bookmarkAdapter backs the rd_list grid at once, while clipAdapter is only built here;
        // this method attaches it to no list.
        this.activity.clipAdapter = this.activity.new SelectableAdapter(BaseActivity2.ListType.clip,-1);
        ((DragGridView) this.activity.findViewById(R.id.rd_list)).setOnItemClickListener(activity.bookmarkClickListener);

        this.activity.vedabaseWeb = this.activity.setupWebView(R.id.veda_web_view, R.id.toolbar2, false);
        this.activity.notesWeb = this.activity.setupWebView(R.id.notes_web_view, R.id.toolbar2, false);
        this.activity.youtubeWeb = this.activity.setupWebView(R.id.youtube_web_view,R.id.toolbarYt, false);
        // youtubeContainer is assigned further down, but the lambda reads it only when a touch
        // arrives; each touch schedules adjustWebMargin 300 ms later and returns false so the web
        // view still gets the event.
        this.activity.youtubeWeb.setOnTouchListener((view, motionEvent) -> {
            this.activity.youtubeContainer.postDelayed(() -> activity.adjustWebMargin(), 300);
            return false;
        });
        // While the quick menu is shown, a down touch on bg acts as Back and is consumed;
        // otherwise the touch passes through.
        this.activity.findViewById(R.id.bg).setOnTouchListener((view, motionEvent) -> {
            if (this.activity.quickMenu.getVisibility() == View.VISIBLE
                && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.activity.onBackPressed();
                return true;
            } else return false;
        });
        this.activity.notesWeb.setVisibility(View.GONE);
        this.activity.vedabaseContainer = this.activity.findViewById(R.id.vedabase_container);
        this.activity.youtubeContainer = this.activity.findViewById(R.id.youtubeContainer);
        long elapsed = System.currentTimeMillis() - this.activity.startTime;
        // The delay makes the block run about 3000 ms after startTime, yet never sooner than 200
        // ms from now: with 500 ms elapsed it waits 2500 ms, with 2900 ms elapsed it waits 200 ms.
        this.activity.youtubeContainer.postDelayed(() -> {
            this.activity.refreshNowPlaying();
            this.activity.findViewById(R.id.r).animate().alpha(0).setDuration(800).start();
            // By the time the block runs, both drawers are closed and the quick ball hidden,
            // whatever state the setup left them in.
            this.activity.navigator.close();
            this.activity.bookmarkPanel.close();
            this.activity.contentPage.findViewById(R.id.arte).setVisibility(BaseActivity2.settings.fixedBackground == 1 ? View.VISIBLE : View.GONE);
            this.activity.hideQuickBall(this.activity.quickBallButton);
            // The image replaces the three buttons' images only if the file exists and is larger
            // than 1024 bytes; otherwise they keep what they had.
            File f = new File(BaseActivity.filesDir, "a1_compressed1");
            if (f.exists() && f.length() > 1024) {
                Uri u = Uri.fromFile(f);
                ((ImageButton) this.activity.findViewById(R.id.chantWithSPFAB)).setImageURI(u);
                ((ImageButton) this.activity.vedabaseTile.findViewById(R.id.vedabasebtn)).setImageURI(u);
                ((ImageButton) this.activity.navigator.findViewById(R.id.vedabasebtn)).setImageURI(u);
            }
            this.activity.contentPage.findViewById(R.id.arte).setVisibility(BaseActivity2.settings.fixedBackground == 0 ? View.VISIBLE : View.GONE);
        }, elapsed > 2800 ? 200 : 3000 - elapsed);

        // Without a favourites backup, link each favourite song to the first lyrics entry whose name matches
        if (!new File(BaseActivity.filesDir.getPath() + "/toBackup/favourites").exists()) {
            // Names are compared with spaces removed and in lower case, either containing the
            // other: a file "Morning Song.mp3" matches lyrics named "morning song", and the break
            // keeps only the first matching entry.
            for (int i=0; i<SongActivity.folders.get(1).songIds.size(); i++) {
                SongActivity.Song s = SongActivity.songs.get(SongActivity.folders.get(1).songIds.get(i));
                for (int j=0; j<SongActivity.lyricsList.size(); j++) {
                    if (s.fileName.replaceAll(" ", "").toLowerCase().contains(SongActivity.lyricsList.get(j).name.replaceAll(" ", "").toLowerCase())
                        || SongActivity.lyricsList.get(j).name.replaceAll(" ", "").toLowerCase().contains(s.fileName.replaceAll(" ", "").toLowerCase())) {
                        // The lyrics index is stored as text in categoryField, and the song moves to that entry's list.
                        if (s.getLyricsIndex() >= 0) SongActivity.lyricsList.get(s.getLyricsIndex()).songIndices.remove(Integer.valueOf(s.index));
                        // The old entry dropped this song's index just above, by value through
                        // Integer.valueOf rather than by position, so re-linking to the same entry
                        // leaves the song listed there once.
                        s.categoryField = "" + j; SongActivity.lyricsList.get(j).songIndices.add(s.index); break;
                    }
                }
            }
        }
    }

    /**
     * Touch handler that makes the view fully opaque at once and then starts an 800 ms fade to
     * transparent; returning false leaves the event to the view's own handling.
     */
    public static boolean flashOnTouch(View view, MotionEvent motionEvent) {
        view.animate().alpha(1).setDuration(0).start();
        view.animate().alpha(0).setDuration(800).start();
        return false;
    }
}
