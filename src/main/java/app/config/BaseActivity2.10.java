package app.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import app.receiver.PlayerState;
import app.receiver;
import app.ui.DragGridView;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import util.Strings;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends AppBase implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {
    public static SelectableAdapter offlineAdapter;
    public static SelectableAdapter artsAdapter;
    public static AlertDialog.Builder alertBuilder;
    public SelectableAdapter alternateAdapter, artistAdapter;
    public static ArrayList<String> pendingNames = new ArrayList<>();
    public PlayerState player;
    public static int currentAlbum = 0;
    public NotificationManager notificationManager;
    public long lastTime;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // navigator is null until views are set up. A configuration change before that has nothing
        // to rebuild.
        if (navigator == null)
            return;
        aboutView.setVisibility(View.GONE);
        // Runs 200 ms later and repeats the size measurement from onCreate, because the display
        // dimensions change with the new configuration.
        navigator.postDelayed(() -> {
            AppConfig.screenSize.x = Resources.getSystem().getDisplayMetrics().widthPixels;
            AppConfig.screenSize.y = Resources.getSystem().getDisplayMetrics().heightPixels;
            double a = getStatusBarHeight();
            double b = AppConfig.screenWidth;
            if (a > b * 2.4)
                AppConfig.screenSize.y += getStatusBarHeight();
            navigator.removeAllViews();
            navigator.setupViews();
            setupViews();
            navigator.close();
            bookmarkPanel.close();
            selectCategory(currentAlbum);
            drawerList.setOnTouchListener(ViewTouchHandler.INSTANCE);
            // Since screenWidth is 10dp in pixels, this places the button 20dp left of its
            // parent's edge.
            playButton.setX(AppConfig.screenWidth * -2);

            findViewById(R.id.chantWithSPFAB).setX(AppConfig.screenWidth * -2);
            if (chantPanel.getVisibility() == View.VISIBLE)
                enterFullScreen();
        }, 200);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One bit per category: with ten names filterBits runs 1, 2, 4 … 512. An int holds at most
        // 31 categories this way.
        filterBits[0] = 1;
        for (int i = 1; i < categoryNames.length; i += 1)
            filterBits[i] = filterBits[i - 1] * 2;
        // The default barHeight of 31 is replaced here by the highest bit minus one. With ten
        // categories that is 512 - 1 = 511: bits for the first nine categories set, and the bit
        // for "Offline Only" clear.
        settings.barHeight = filterBits[filterBits.length - 1] - 1;
        // screenWidth holds the pixel size of 10dp, not the display width. Dividing by 10 gives
        // pixels per dp, e.g. 30 px gives 3.
        AppConfig.scaleFactor = (AppConfig.screenWidth = getResources().getDimensionPixelSize(R.dimen.dp10)) / 10;
        AppConfig.screenSize.x = Resources.getSystem().getDisplayMetrics().widthPixels;
        AppConfig.screenSize.y = Resources.getSystem().getDisplayMetrics().heightPixels;
        // The threshold is 2.4 times the pixel size of 10dp, which is 24dp. For example, with 10dp
        // = 30 px the threshold is 72 px, so a 96 px status bar is added to the height and a 60 px
        // one is not.
        double a = getStatusBarHeight();
        double b = AppConfig.screenWidth;
        if (a > b * 2.4)
            AppConfig.screenSize.y += getStatusBarHeight();

        AppConfig.screenHeight = getResources().getDimensionPixelSize(R.dimen.drawerWidth);
        AppConfig.storagePath = getString(R.string.app_name);
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        setContentView(R.layout.k);
        View splashView = findViewById(R.id.s_bar);
        ViewGroup.LayoutParams lp = splashView.getLayoutParams();
        // The spacer takes the status bar height beyond the standard dimen. A result of -1 or -2
        // would be read as MATCH_PARENT or WRAP_CONTENT.
        lp.height = getStatusBarHeight() - getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        splashView.setLayoutParams(lp);
        findViewById(R.id.r).animate().scaleY(1).scaleX(1).alpha(1).setDuration(580).start();
        // hideTask runs at 600 ms, just after the 580 ms intro animation ends.
        splashView.postDelayed(hideTask, 600);
    }

    @Override
    public void onDestroy() {
        onPause();
        unbindService(serviceConnection); // unbind from the player service
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as from a cancelled request, counts as granted and shows no
        // prompt. alertBuilder must be assigned before any permission result arrives.
        boolean yes = true;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) {
                yes = false;
                break;
            }
        if (!yes) {
            alertBuilder.setMessage("You must grant permission to access storage to avail this functionality").setPositiveButton("Grant Permission", (dialog, which1) -> requestStoragePermission()).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chantButton != null)
            chantButton.setPressed(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // pendingIntent stays set after the first start, so the service is bound once per
        // instance. This matches the single unbind in onDestroy.
        if (pendingIntent == null) { // If the player service hasn't been started yet
            pendingIntent = new Intent(this, PlayerState.class);
            startService(pendingIntent); // Create service
            bindService(pendingIntent, serviceConnection, Context.BIND_AUTO_CREATE); // Connect to the player service
        }
    }

    public void showChantNotification() {
        Activity act = self;
        Intent resultIntent = new Intent(act, BaseActivity2.class);
        resultIntent.setAction("chant_with_prabhupada");
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every PendingIntent here uses request code 0. The broadcast ones stay distinct only
        // because their actions differ. FLAG_UPDATE_CURRENT makes a repeat call reuse and refresh
        // each one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(act, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent buttonIntent = new Intent("com.example.vaishnavasongs.pause_chant_with_sp1").setClass(self, receiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(act, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playPausePI = new Intent("com.example.vaishnavasongs.play_pause_chant_with_sp1").setClass(self, receiver.class);
        PendingIntent pendingPPI = PendingIntent.getBroadcast(act, 0, playPausePI, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent volumeUp = new Intent("com.example.vaishnavasongs.sp_chant_vol_up1").setClass(self, receiver.class);
        PendingIntent pendingVU = PendingIntent.getBroadcast(act, 0, volumeUp, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent volumeDown = new Intent("com.example.vaishnavasongs.sp_chant_vol_down1").setClass(self, receiver.class);
        PendingIntent pendingVD = PendingIntent.getBroadcast(act, 0, volumeDown, PendingIntent.FLAG_UPDATE_CURRENT);

        MediaPlayer mediaPlayer = PlayerState.mediaPlayer;
        // The icon reflects the player state only at build time. A state change needs this method
        // called again to update the button.
        int drawableId = mediaPlayer != null && mediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        Notification.Builder mBuilder = new Notification.Builder(act)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.sp)
                .setContentTitle("Chant with Srila Prabhupada")
                .setContentText(Strings.start("Volume: ").append(volumePercent).append(" % of system volume").toString())
                .addAction(R.drawable.ic_volume_down_black_24dp, "Decrease Volume", pendingVD)
                .addAction(R.drawable.ic_volume_up_black_24dp, "Increase Volume", pendingVU)
                .addAction(drawableId, "Pause", pendingPPI)
                .addAction(R.drawable.stop, "Stop", pending)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.sp));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Index 2 in the compact view is the third addAction, the play/pause button.
            // Reordering the actions changes which control shows when collapsed.
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC).setStyle(new Notification.MediaStyle().setShowActionsInCompactView(2)).setColor(Color.rgb(216, 27, 96));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second channel, so repeated
            // calls are harmless.
            NotificationChannel channel = new NotificationChannel("spchant", "SP Chant Controls", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Music Controls for Chant with Srila Prabhupada");
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId("spchant");
        }
        Notification notification = mBuilder.build();
        // These flags keep the notification from being swiped away or removed by "clear all".
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Id 101 makes each call replace the previous chant notification instead of stacking a new
        // one. Cancelling it needs the same id.
        notificationManager.notify(101, notification);
    }

    public void closeChantController() {
        blurredBackground.setVisibility(View.VISIBLE);
        contentPage2.setVisibility(View.VISIBLE);
        findViewById(R.id.menu_full_screen).setVisibility(View.VISIBLE);
        findViewById(R.id.chantWithSPController).setVisibility(View.GONE);
        // Views are restored before going back so the previous screen is visible, and the
        // now-playing state is refreshed after it.
        onBackPressed();
        refreshNowPlaying();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // When nothing has focus, a new unattached View is used. Its window token is null.
        if (view == null)
            view = new View(self);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public InputMethodManager inputManager;
    public TextView titleText;

    public static Settings settings = new Settings();

    public void setupViews() {
        bookmarkPanel.contentView = navigator.contentView = findViewById(R.id.bg);
        File file = new File(AppConfig.filesDir, "a1_compressed1");
        // Files of 1024 bytes or less are ignored and the default button image stays.
        if (file.exists() && file.length() > 1024) {
            ImageButton ibVedabase = navigator.findViewById(R.id.vedabasebtn);
            ibVedabase.setImageURI(Uri.fromFile(file));
        }

        drawerList = findViewById(R.id.drawerList);
        artistAdapter = new SelectableAdapter(ListType.dMaharaja, 0);
        artsAdapter = new SelectableAdapter(ListType.arts, -1);
        // The current selection is carried over, so rebuilding after a configuration change keeps
        // the chosen drawer item.
        drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, alternateAdapter == null ? 0 : alternateAdapter.selectedId));
        drawerList.setOnItemClickListener(menuClickListener);
        int[] ids = {R.id.fb, R.id.twitter, R.id.in, R.id.yt, R.id.app};
        socialButtons = new View[ids.length];
        for (int i = 0; i < ids.length; i++)
            socialButtons[i] = findViewById(ids[i]);


        titleText = navigator.findViewById(R.id.name);

        bottomBar2 = findViewById(R.id.tab);
        bottomBar2.resizeTabs();
        contentPage = findViewById(R.id.holder_tab);
        contentPage.resizeTabs();
        contentPage2 = findViewById(R.id.fst);
        contentPage2.resizeTabs();
        audioTabs = findViewById(R.id.wifiTab);
        audioTabs.resizeTabs();
        // player is null until the service connects. Tabs are reset only once it is bound and not
        // streaming.
        if (player != null && !player.streaming) {
            bottomBar2.setTabButtons(-1);
            contentPage2.setTabButtons(-1);
            contentPage.setTabButtons(-1);
            audioTabs.setTabButtons(-1);
        }
        if (albumHeader.getVisibility() == View.VISIBLE)
            bottomBar2.animate().alpha(0).setDuration(0).start();
        if (shareView.getVisibility() == View.VISIBLE) {
            showShareSettings();
        }
        storageList = findViewById(R.id.storage);
    }

    public static class ViewHolder {
        public TextView titleText, artistText, authorText, albumText, dateText, albumView;
        public ImageView icon;
        public ImageButton playButton, moreButton, menuButton;
    }

    public static class Track {
        public String title;
        public int type;
        public int index;

        public Track(String title, int type, int duration, int index) {
            this.title = title;
            this.type = type;
            this.index = index;
        }
    }

    // filterBits is sized from this array, and onCreate derives one bit per name. Adding or
    // reordering names shifts every bit after it.
    public static final String[] categoryNames = {"Bhajans", "English", "Hindi", "Bangoli",
            "Tamil Translation", "Telugu Translation", "Chinese Translation", "Japanese Translation",
            "Portuguese Translation", "Offline Only"};
    public Intent pendingIntent = null;

    public static class AlbumHolder {
        public ImageView artView, background;
        public TextView title, subtitle, detailView;
    }

    public static class Settings {
        public int fontSize = 1, hue = 360, minAngle = 1,
                noisyAction = 0, brightness = 1, imageSize = 360, angleStep = 1, gridColumns = 5, alpha = 245,
                backgroundRed = 150, backgroundGreen = 150, backgroundBlue = 160, barHeight = 31,
                artMode = 1, autoPlay = 1, audioFocusMode = 0;
        public String appUrl = "", artistName = "";
        public String appShareText = "Hare Krishna\nFound wonderful Vaishnava Songs App.\n@appUrl\nPlease install this light weight App and share with your friends as well.\nThank you\n\nYours";
        public String shareSongMessage = "Hare Krishna\nI am listening to @songUrl.";
        public String lastSearch = "";
        public String alarmUri = "";
        public String backupPath = "";
        public float lyricsScale = 0;
    }

    public class SelectableAdapter extends BaseAdapter {
        public ListType listType;
        public DragMode dragMode;
        public int columnCount, selectedId, layoutRes, count;
        public boolean hasMenu;
        /**
         * labels and icons are parallel arrays of twelve entries. Index i of one matches index i
         * of the other, so edit both together.
         */
        public String[] labels = {"Library", "Video Library", "Song Book", "💖 Buy Books 💖", "Favourites", "Offline", "Playing Queue", "Now Playing", "Srila Prabhupada Stickers",
                "Preferences", "More Apps", "About Us"}, subtitles;
        public int[] icons = {R.drawable.music_lib, R.drawable.video_library, R.drawable.book, R.drawable.book, R.drawable.thumb_pink, R.drawable.download, R.drawable.music_q, R.drawable.music_note, R.drawable.ic_baseline_photo_24, R.drawable.setting, R.drawable.near_me,
                R.drawable.info};
        public ArrayList<Integer> indices;
        public boolean[] selectedStates, enabledFlags;
    }

    public class DownloadTask {
        public boolean cancelled = false, showProgress = true;
        public PendingDownload track;
        public int trackIndex = 0;

        public void download(final Integer... params) {
            // The timeout lets the wake lock expire by itself after 10 minutes if it is never
            // released.
            AppConfig.wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            downloading = true;
            showListTask.run();
            if (showProgress && autoPlay)
                progressDialog.show();
            new Thread(() -> {
                // params must hold at least one index. The index is read on the worker thread, so
                // an empty call fails there, not in the caller.
                trackIndex = params[0];
                downloadStack.add(track = new PendingDownload(params[0], -10));
                int count;
                // Files are named by the song's sourceCode. If the file already exists, the thread
                // stops before connecting.
                File file = new File(AppConfig.filesDir, Strings.start("bsrm_").append(songs.get(trackIndex).sourceCode).append(".mp3").toString());
                if (file.exists())
                    return;
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(songs.get(trackIndex).buildUrl());
                    connection = (HttpURLConnection) url.openConnection();
                    // might be -1: server did not report the length
                    long fileLength = connection.getContentLength();
                    // download the file
                    connection.connect();
                    input = connection.getInputStream();
                    output = new FileOutputStream(file);
                    byte data[] = new byte[4098];
                    long total = 0;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        // publishing the progress, only if the total length is known
                        if (fileLength > 0) {
                            // The percentage is computed in long arithmetic, e.g. 2,500,000 of
                            // 5,000,000 bytes gives 50. Here the value is always 0 to 100, never
                            // -1.
                            final Integer[] progress = {(int) (total * 100 / fileLength)};
                            runOnUiThread(() -> {
                                if (!showProgress)
                                    return;
                                if (progress[0] == -1) {
                                    playTrack(songs.get(trackIndex));
                                    progressDialog.dismiss();
                                } else if (!autoPlay)
                                    return;
                                progressDialog.setIndeterminate(false);
                                progressDialog.setMax(100);
                                progressDialog.setProgress(progress[0]);
                            });
                        }
                        // Cancelling does not end the loop. It plays the track and dismisses the
                        // dialog, then clears the flag while the download keeps reading.
                        if (cancelled) {
                            Integer[] progress = new Integer[1];
                            progress[0] = -1;
                            runOnUiThread(() -> {
                                if (!showProgress)
                                    return;
                                if (progress[0] == -1) {
                                    playTrack(songs.get(trackIndex));
                                    progressDialog.dismiss();
                                } else if (!autoPlay)
                                    return;
                                progressDialog.setIndeterminate(false);
                                progressDialog.setMax(100);
                                progressDialog.setProgress(progress[0]);
                            });
                            cancelled = false;
                        }
                    }
                } catch (Exception e) {
                    e.toString();
                    return;
                } finally {
                    // The output stream is closed before the input. A failing close is ignored so
                    // that the connection is still disconnected.
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Posted to the UI thread because finishDownload touches the dialog and views.
                runOnUiThread(this::finishDownload);
            }).start();
        }

        public void finishDownload() {
            // The timeout may already have released the lock, and releasing a lock that is not
            // held throws. The check avoids that.
            if (AppConfig.wakeLock.isHeld())
                AppConfig.wakeLock.release();
            downloading = false;
            // With showProgress off, the dialog is left alone and the track stays in
            // downloadStack.
            if (!showProgress)
                return;
            progressDialog.dismiss();
            downloadStack.remove(track);
            downloadDoneRunnable.run();
            if (!chantPlaying)
                hideProgressTask.run();
        }
    }

    public int[] filterBits = new int[categoryNames.length];
    public boolean autoPlay = true;
    public SwipeTabLayout bottomBar2, contentPage2, contentPage, audioTabs;

    public Runnable hideTask = new IntroTask(this);

    public enum DragMode {
        draggable, notDraggable
    }

    public int[] socialIds;
    public View[] socialButtons;

    public Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {

            if (bottomBar.getVisibility() != View.VISIBLE)
                blurredBackground.expand();
            progressView.setVisibility(View.GONE);
        }
    };
    public Runnable showListTask = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.VISIBLE);
            if (bottomBar.getVisibility() != View.VISIBLE)
                blurredBackground.expand();
        }
    };
    public DragGridView drawerList, storageList;
    public boolean chantPlaying = false, downloading = false;
    public View chantPanel, aboutView, chantButton, albumHeader, shareView;
    public ProgressDialog progressDialog;
    public SwipeDrawer navigator, bookmarkPanel;
    public SeekBar balanceSeek, bassSeek, bufferSeekBar, alphaSeekBar;
    public ImageButton playButton;

    public enum ListType {
        dList, dMaharaja, fullScreenMenu, playlist, artist, authors, lyrics, plAudios, mAudio, Q, fav, offline,
        allSongs, ls, downloadManager, arts, storage, bookmark, clip, vedabase
    }

    public PlayerPanel blurredBackground;
}
