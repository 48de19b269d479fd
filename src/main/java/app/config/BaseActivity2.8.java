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
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import app.receiver.Alarm;
import app.receiver.PlayerState;
import app.receiver;
import app.sQuote;
import app.ui.CustomWebView;
import app.ui.DragGridView;
import app.ui.DraggableFrame;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import common.util.text.format.Strings;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends SongActivity implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {
    public DragGridView mainList, drawerList, altSongList, fullScreenList, backgroundList;
    public CustomWebView webView, notesWeb, libraryWeb;
    public DraggableFrame webContainer;
    public DraggableFrame bottomControls;
    public SeekBar speedSeekBar, balanceSeek;
    public NotificationManager notificationManager;
    public PlayerState player;
    public TextView titleText;
    public ImageButton quickBallButton;
    public static int currentAlbum = 0;
    public static final String[] languageNames = {"", "Eng","Hindi", "Bangoli","Tamil","Telugu", "Chinese", "Japanese", "Portuguese"};
    // Order matters: the filter menu uses each position as item id and as index into filterBits.
    // filterBits is sized from this array, and onCreate derives one bit per name. Adding or
    // reordering names shifts every bit after it.
    // Index 0 is "Bhajans" and the last entry is "Offline Only". The entries in between follow
    // languageNames shifted by one.
    public static final String[] categoryNames = {"Bhajans", "English","Hindi", "Bangoli","Tamil Translation","Telugu Translation", "Chinese Translation", "Japanese Translation", "Portuguese Translation","Offline Only"};
    public static Settings settings = new Settings();
    public boolean autoPlay = true;
    public boolean chantPlaying = false, downloading = false;

    public SelectableAdapter lyricsAdapter, bookmarkAdapter, alternateAdapter, lyricsAdapter2;
    public SelectableAdapter artistAdapter, albumAdapter, currentAdapter, albumSongsAdapter;
    public View fullScreenPanel, aboutView, shareView, chantPanel, albumHeader, bookView, bottomBar;
    public View[] socialButtons;
    public SwipeDrawer navigator, bookmarkPanel;
    public SwipeTabLayout bottomBar2, contentPage, contentPage2;

    public PlayerPanel blurredBackground;
    public int pendingIndex = 0;
    public long lastClickTime;
    public float dragX;
    public enum ListType{dList, dMaharaja, fullScreenMenu, playlist, artist, authors, lyrics, plAudios, mAudio, Q, fav,
        offline, allSongs, ls, downloadManager, arts, storage, bookmark, clip, vedabase}

    // Static settings shared by every instance of this activity class.
    public static class Settings {
        public int fontSize = 1;
        public int hue = 360;
        /**
         * Cycled 0, 1, 2 by the notification button, which redraws its icon to match.
         */
        public int minAngle = 1;
        public int noisyAction = 0;
        /**
         * 1 shows the floating play button, 0 hides it.
         */
        public int brightness = 1;
        /**
         * Minutes after midnight; 360 is 06:00.
         */
        public int imageSize = 360; // spQuoteNotificationTime
        public int angleStep = 1;
        public int gridColumns = 5;
        public int alpha = 245;
        public int backgroundRed = 150;
        public int backgroundGreen = 150;
        public int backgroundBlue = 160;
        /**
         * 31 is binary 11111.
         */
        public int barHeight = 31;  // category filter bits
        /**
         * 0 shows the art view on the content page.
         */
        public int artMode = 1;
        /**
         * Flipped between 0 and 1. When not 1 during streaming, the web view loads the online
         * library instead of the cached page.
         */
        public int autoPlay = 1;
        /**
         * Index into PlayerState.audioFocusNames and audioFocusIcons.
         */
        public int audioFocusMode = 0;
        public String appUrl = "";
        public String artistName = "";
        public String appShareText = "Hare Krishna\nFound wonderful Vaishnava Songs App.\n@appUrl\nPlease install this light weight App and share with your friends as well.\nThank you\n\nYours";
        public String shareSongMessage = "Hare Krishna\nI am listening to @songUrl.";
        /**
         * Holds the chosen background image reference set from the background picker.
         */
        public String lastSearch = "";
        public String alarmUri = "";
        public String backupPath = "";
        public float lyricsScale = 0;
    }

    public int chantFabVisibility = View.GONE;
    public boolean chantPaused = false;
    public Runnable showListTask = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.VISIBLE);
            // The background is expanded only while the bottom bar is hidden.
            if(bottomBar.getVisibility() != View.VISIBLE)blurredBackground.expand();
        }
    };
    // Runs 300 ms after a 100 ms fade-out and brings shareView back over 800 ms.
    public Runnable fadeInTask = new Runnable() {
        @Override
        public void run() {
            shareView.animate().alpha(1).setDuration(800);
        }
    };

    // These are the views of a song row, kept in the row's tag.
    public static class ViewHolder {
        public TextView titleText, artistText, albumText, dateText, authorText, albumView, infoText, languageText;
        public ImageButton playButton, menuButton, moreButton;
        public ImageView icon;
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

    // Offline snapshot of a vedabase page
    public File getCacheFile(String url) {
        String path = url.replace("https://vedabase.io/en/library/", "");
        if (path.isEmpty()) path = "base/";
        String name = path.replaceAll(File.separator, "_").substring(0, path.length() - 1) + ".mht";
        return new File(BaseActivity.filesDir.getAbsolutePath() + File.separator + "vedabase", name);
    }

    @Override
    public void onTapped() {
        // Tapping restores the normal layout: the bottom bar shows, the drawer and book view hide,
        // and both blurred art layers fade out over 250 ms.
        bottomBar.setVisibility(View.VISIBLE);
        contentPage2.setTabButtons(1);
        navigator.hideImmediately();
        bookView.setVisibility(View.GONE);
        blurredBackground.collapse();
        findViewById(R.id.blurredArte).animate().alpha(0).setDuration(250).start();
        findViewById(R.id.blurredArte_).animate().alpha(0).setDuration(250).start();
    }

    public void editBookmark(final int index) {
        navigator.close();
        View dialogView = View.inflate(self, R.layout.i, null);
        EditText titleInput = dialogView.findViewById(R.id.title), notes = dialogView.findViewById(R.id.notes);
        CheckBox autoPlay = dialogView.findViewById(R.id.dynamic);
        if (index >= 0) {
            // A bookmark is stored as title$bstate$bautoplay$bnotes, and the autoplay field is "t"
            // or "f". split() drops trailing empty fields, so a bookmark with empty notes has only
            // three parts, hence the length check on notes.
            String[] data = bookmarks.get(index).split("\\$b");
            titleInput.setText(data[0]);
            autoPlay.setChecked(data[2].equals("t"));
            dialogView.findViewById(R.id.dynamic_info).setVisibility(data[2].endsWith("t") ? View.VISIBLE : View.GONE);
            notes.setText(data.length>3?data[3]:"");
        }
        // The track state is captured when the dialog opens, not when Save is pressed. The
        // bookmark records the position at the moment the user asked for it, even if playback
        // moves on while the dialog is open.
        String data = encodeTrackState(PlayerState.currentSong.index, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle("Add Bookmark")
        .setNeutralButton("Save", (dialog, which) -> {
            String text = titleInput.getText().toString().trim(), notes_ = notes.getText().toString().trim(),
                    autoPlay_ = autoPlay.isChecked() ? "t" : "f";
            // The "$b" separator is stripped from the title so the stored record still splits into
            // the same fields.
            text = text.replaceAll("\\$b", "").trim();
            // An empty title falls back to a numbered name, e.g. "Bookmark 4" when three bookmarks
            // exist. Otherwise only the first letter is upper-cased.
            text = text.isEmpty()? "Bookmark " + (bookmarks.size() + 1):
                    text.substring(0, 1).toUpperCase() + text.substring(1);

            // A negative index means a new bookmark is appended. Otherwise the entry at that index
            // is replaced in place.
            if (index < 0) bookmarks.add(text + "$b" + data +"$b" + autoPlay_ + "$b" + notes_);
            else bookmarks.set(index, text  + "$b" + data +"$b" + autoPlay_ + "$b" + notes_);
            bookmarkAdapter.notifyDataSetChanged();
        })
        .setNegativeButton("Cancel", null)
        .setView(dialogView);

        // Delete is offered only when editing an existing bookmark.
        if (index >= 0) builder.setPositiveButton("Delete", (dialog, which) -> {
            bookmarks.remove(index);
            bookmarkAdapter.notifyDataSetChanged();
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        });
        builder.setIcon(R.drawable.bookmark).show();
        if(!bookmarkPanel.isOpen())bookmarkPanel.open();
    }

    @Override
    public ArrayList<Integer> getCurrentIndices(){
        // Album songs take priority while the album header is visible. If that list is empty, the
        // current adapter's list is returned instead.
        ArrayList<Integer> indices = currentAdapter.indices;
        if (albumHeader.getVisibility() == View.VISIBLE && albumSongsAdapter != null)
            indices = albumSongsAdapter.indices;

        if (indices.isEmpty()) indices = currentAdapter.indices;
        return indices;
    }

    public void selectCategory(int index){
        currentAlbum = index;
        titleText.setText(Html.fromHtml("<u>" + folders.get(currentAlbum).title + "</u>"));

        String[] strArr = new String[]{"https://social.example/page/", "", "", "https://video.example/channel/"};

        // Exactly four social buttons are expected. A button whose URL entry is empty is hidden.
        for (int i2 = 0; i2 < 4; i2++) {
            socialButtons[i2].setVisibility(strArr[i2].isEmpty() ? View.GONE : View.VISIBLE);
        }
        final String artUrl = "arte_" + folders.get(currentAlbum).sequence;
        final File imgFile = new File(BaseActivity.filesDir, artUrl);
        final File bgImage = new File(BaseActivity.filesDir, "background_img.jpg");

        final ImageView im = navigator.findViewById(R.id.arte);
        final ImageView im2 = contentPage.findViewById(R.id.arte);

        // A negative artId marks a user-chosen background, which is shown in both image views.
        if (folders.get(currentAlbum).sequence < 0) {//Custom image selected
            im.setImageURI(Uri.fromFile(bgImage));
            im2.setImageURI(Uri.fromFile(bgImage));
        } else {
            if (imgFile.exists()) im.setImageURI(Uri.fromFile(imgFile));
            else {//Need to download the offline art
                im.setImageResource(R.drawable.haribol);
                // Missing art is downloaded off the UI thread with a placeholder shown meanwhile.
                // The views are updated back on the UI thread. The second view changes only when
                // page 1 is showing in art mode 0.
                new Thread(() -> {
                    String fleUrl = "https://assets.example/" + artUrl;
                    downloadFile(fleUrl, imgFile.getName());
                    runOnUiThread(() -> {
                        im.setImageURI(Uri.fromFile(imgFile));
                        if(contentPage.pageId == 1 && settings.artMode == 0)
                            im2.setImageURI(Uri.fromFile(imgFile));
                    });
                }).start();
            }
        }
    }

    public void hideQuickBall(View v) {
        v.animate().alpha(0.7f).setStartDelay(500).setDuration(300).start();
        // ViewPropertyAnimator is shared per view and keeps its start delay, so the delay is reset
        // here to keep later animations on this view from also waiting 500 ms.
        v.animate().setStartDelay(0);

        // After 2 s the ball slides toward the nearer screen edge. The slide is skipped if its
        // alpha is back to 1 by then or the about view is showing.
        v.postDelayed(() -> {
            float currentPosition = v.getX();
            float destinationX = currentPosition < BaseActivity.screenSize.x /2f ?
                    -BaseActivity.screenWidth * 5.6f : BaseActivity.screenSize.x - BaseActivity.screenWidth;

            if(v.getAlpha() != 1f && aboutView.getVisibility() != View.VISIBLE)
                v.animate().translationXBy(destinationX - currentPosition)
                        .setDuration(300).start();
        }, 2000);
    }

    @Override
    public void stopPlayback() {
        // The player is released and nulled so later checks see no active player. The chant button
        // is hidden and the chant is marked paused.
        if (PlayerState.chantPlayer != null) {
            PlayerState.chantPlayer.stop();
            PlayerState.chantPlayer.release();
            PlayerState.chantPlayer = null;
            if(findViewById(R.id.chantWithSPController).getVisibility() == View.VISIBLE)
                closeChantController();

            chantFabVisibility = View.GONE;
            findViewById(R.id.chantWithSPFAB).setVisibility(View.GONE);
            chantPaused = true;
        }
        // Notification 101 is cancelled even when no player was running.
        notificationManager.cancel(101);
    }

    public void pickRingtone(int what) {
        if (requestStoragePermission()) {
            Intent trackPicker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

            // The request code passed in as "what" comes back in onActivityResult. Code 2
            // preselects the alarm tone and any other code preselects backupPath.
            trackPicker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone")
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(
                            what == 2 ? settings.alarmUri : settings.backupPath))
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            startActivityForResult(Intent.createChooser(
                    trackPicker, "Select Notification Tone"), what);
        }
    }

    public void loadVedabasePage(String url) {
        File cacheFile = getCacheFile(url);

        // The saved snapshot is used only when it exists and either settings.autoPlay is 1 or the
        // player is not offline. In every other case the live page is loaded, with url as the path
        // under the library root.
        if((settings.autoPlay == 1 || player.streaming) && cacheFile.exists())
            webView.loadUrl("file:///" + cacheFile.getAbsolutePath());
        else webView.loadUrl("https://vedabase.io/en/library/" + url);

        webContainer.setVisibility(View.VISIBLE);
        notesWeb.setVisibility(View.GONE);
    }

    public void togglePrefPanel(int showPanelId){
        int[] eScroller = new int[] {R.id.pref_gen_btns, R.id.pref_notification_btns,
                R.id.sp_time_picker, R.id.storage};

        // All other panels are hidden first, then the requested one toggles, so at most one panel
        // is open at a time.
        for (int elementId : eScroller) {
            if (elementId != showPanelId) findViewById(elementId).setVisibility(View.GONE);
        }

        if (findViewById(showPanelId).getVisibility() == View.GONE)
            findViewById(showPanelId).setVisibility(View.VISIBLE);
        else findViewById(showPanelId).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 108 is handled whatever the result code is, and reopens the selected sticker pack.
        if (requestCode == 108){
            adapter.notifyDataSetChanged();
            openPack(StickerPackActivity.selectedPack);
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            String[] filePath = {MediaStore.Images.Media.DATA};
            // A missing URI or cursor throws here rather than being skipped.
            Cursor c = getContentResolver().query(Objects.requireNonNull(uri), filePath, null, null, null);
            Objects.requireNonNull(c).moveToFirst();

            int columnIndex = c.getColumnIndex(filePath[0]);

            if (requestCode == 1) {
                settings.lastSearch = c.getString(columnIndex);
                if (!settings.lastSearch.startsWith("file://")) settings.lastSearch = "file://" + settings.lastSearch;

                c.close();
                applyBackground();
                // The share view fades out over 100 ms, and fadeInTask brings it back 300 ms
                // later, after the new background has been applied.
                shareView.animate().alpha(0).setDuration(100).start();
                shareView.postDelayed(fadeInTask, 300);
            } else if (requestCode == 3) {
                settings.backupPath = c.getString(columnIndex);
                Button alarm = findViewById(R.id.sp_not_sound);
                alarm.setText(settings.backupPath.substring(settings.backupPath.lastIndexOf('/') + 1));
            }
        }
    }

    @Override
    public void onBackPressed() {
        findViewById(R.id.invertColor).setVisibility(View.GONE);
        if(bottomControls.getVisibility() == View.GONE)
            findViewById(R.id.search).setVisibility(View.VISIBLE);
        findViewById(R.id.colorPicker).setVisibility(View.GONE);
        backgroundList.setAdapter(null);
        backgroundList.setOnItemClickListener(clipClickListener);

        if (aboutView.getVisibility() == View.VISIBLE){
            float devPos = quickBallButton.getX();
            float xTarget = -devPos;

            // The target moves the ball back to the nearer edge. It uses half a width unit from
            // the left edge, or seven units in from the right edge.
            if(devPos < BaseActivity.screenSize.x /2f) xTarget += BaseActivity.screenWidth/2f;
            else xTarget += (BaseActivity.screenSize.x - BaseActivity.screenWidth * 7);
            quickBallButton.animate().translationXBy(xTarget).setDuration(200).start();

            aboutView.animate().translationXBy(xTarget).scaleX(.1f).scaleY(0.1f).rotation(-90).alpha(0)
                    .setDuration(200).start();

            // Hiding waits 220 ms, just past the 200 ms slide-and-shrink animation, so the view
            // disappears only after it has finished moving.
            aboutView.postDelayed(() -> {
                aboutView.setVisibility(View.GONE);
                hideQuickBall(quickBallButton);
            }, 200 + 20);
        } else if (findViewById(R.id.download_manager).getVisibility() == View.VISIBLE)
            findViewById(R.id.download_manager).setVisibility(View.GONE);
        else if (findViewById(R.id.chantWithSPController).getVisibility() == View.VISIBLE)
            closeChantController();
        else if (findViewById(R.id.daily_nectar_container).getVisibility() == View.VISIBLE)
            findViewById(R.id.daily_nectar_container).setVisibility(View.GONE);
        else if (!bookmarkPanel.isOpen())
            bookmarkPanel.close();
        else if (navigator.isOpen()) {
            if (fullScreenPanel.getVisibility() == View.VISIBLE) {
                fullScreenPanel.setVisibility(View.GONE);
                bookView.setVisibility(View.VISIBLE);
                backgroundList.setAdapter(null);
            } else if (shareView.getVisibility() == View.VISIBLE) {
                shareView.setVisibility(View.GONE);
                navigator.close();
                settings.appShareText = ((EditText) shareView.findViewById(R.id.appShareTxt)).getText().toString();
                settings.shareSongMessage = ((EditText) shareView.findViewById(R.id.songShareTxt)).getText().toString();
                drawerList.setAdapter(alternateAdapter = new SelectableAdapter(
                        ListType.dList, alternateAdapter.selectedId));
            } else if (bottomBar.getVisibility() == View.VISIBLE) {
                if(fullScreenList.getAdapter() != null) fullScreenList.setAdapter(null);
                else {
                    blurredBackground.expand();
                    bottomBar.setVisibility(View.GONE);
                    navigator.close();
                    chantPanel.setVisibility(View.GONE);
                    contentPage2.setVisibility(View.VISIBLE);
                    findViewById(R.id.menu_full_screen).setVisibility(View.VISIBLE);
                    drawerList.setAdapter(alternateAdapter = new SelectableAdapter(
                            ListType.dList, alternateAdapter.selectedId));
                    bookView.setVisibility(View.VISIBLE);
                }
            } else if (webContainer.getVisibility() == View.VISIBLE) {
                CustomWebView targetWV;
                if (findViewById(R.id.notes_web_view).getVisibility() == View.VISIBLE) {
                    if(!notesWeb.canGoBack()) {
                        notesWeb.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        ((ImageButton)findViewById(R.id.fab_notes)).
                                setImageResource(R.drawable.note);
                        return;
                    } else targetWV = notesWeb;
                } else if(!webView.canGoBack()) {
                    webContainer.setVisibility(View.GONE);
                    return;
                } else targetWV = webView;

                targetWV.goBack();
            } else if (bottomControls.getVisibility() == View.VISIBLE){
                if (libraryWeb.canGoBack()){
                    libraryWeb.goBack();
                    // goBack() does not update history at once, so canGoBack() is checked again
                    // 300 ms later. When no history is left, the controls are pushed up out of
                    // view with a negative top margin.
                    libraryWeb.postDelayed(() -> {
                        if(!libraryWeb.canGoBack()){
                            ViewGroup.MarginLayoutParams m =
                                    (ViewGroup.MarginLayoutParams) bottomControls.getLayoutParams();
                            m.topMargin = -(int) (BaseActivity.screenWidth*24.5);
                            bottomControls.setLayoutParams(m);
                        }
                    }, 300);
                } else {
                    bottomControls.setVisibility(View.GONE);
                    drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 0));
                    findViewById(R.id.search).setVisibility(View.VISIBLE);
                }
            } else if(StickerPackActivity.focusedPosition>0){
                StickerPackActivity.focusedPosition = 0;
                openPack(StickerPackActivity.selectedPack);
            } else if (StickerPackActivity.selectedPack >= 0) {
                gridView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(200).start();
                // The grid's scale is restored 220 ms later, just after the 200 ms shrink, so the
                // list reappears at full size with its new single-column layout.
                gridView.postDelayed(()->gridView.animate().scaleX(1.0f).scaleY(1.0f)
                        .setDuration(100).start(),200+20);

                StickerPackActivity.selectedPack = -1;
                adapter.notifyDataSetChanged();
                gridView.setPadding(0, 0,0,0);
                gridView.setNumColumns(1);
                openPack(StickerPackActivity.selectedPack);
            } else if (gridView.getVisibility() == View.VISIBLE) {
                gridView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(200).start();
                // The grid is hidden only after its 200 ms shrink animation has ended.
                gridView.postDelayed(() -> gridView.setVisibility(View.GONE), 200 + 10);
                drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 0));
                // Each back press closes only the first visible layer in this order: about view,
                // download manager, chant controller, daily nectar, bookmark panel, then the
                // navigator's inner screens.
                findViewById(R.id.search).setVisibility(View.VISIBLE);
            } else if (albumHeader.getVisibility() == View.VISIBLE){
                SelectableAdapter artViewerAdapter = (SelectableAdapter) mainList.getAdapter();

                if (artViewerAdapter == null){
                    // Stepping back from the art viewer depends on what it shows. With no adapter
                    // it reopens the lyrics listing, a "ls" list returns to that entry's position,
                    // and a lyrics list returns to the start.
                    openListing(lyricsAdapter.selectedId, 5);
                } else if (artViewerAdapter.listType == ListType.ls){
                    openListing(lyricsAdapter.indices.indexOf(lyricsAdapter2.selectedId), 6);
                } else if (artViewerAdapter.listType == ListType.lyrics){
                    openListing(0, 3);
                } else {
                    albumHeader.animate().alpha(0).scaleX(.10f).scaleY(0.10f).setDuration(300).start();
                    bottomBar2.animate().alpha(1).setDuration(300).start();
                    bottomBar2.postDelayed(() -> albumHeader.setVisibility(View.GONE), 300);

                    // Closing the album header restores the folder of the song that is playing, if
                    // there is one.
                    SongActivity.Song currentSong1 = PlayerState.currentSong;
                    if(currentSong1 != null) selectCategory(currentSong1.folderIndex);

                    drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 0));
                }
            } else if (blurredBackground.findViewById(R.id.ui_bottom).getAlpha() == 1){
                blurredBackground.expand();
            } else if (bottomBar2.currentTab != 0) {
                bottomBar2.setTabButtons(0);
            } else if (albumAdapter.selectedId != 0) {
                artistAdapter = new SelectableAdapter(ListType.artist,
                        SongActivity.folders.get(albumAdapter.selectedId).parentIndex);
                altSongList.setAdapter(albumAdapter = new SelectableAdapter(
                        ListType.artist,
                        SongActivity.folders.get(albumAdapter.selectedId).parentIndex));
            } else if (BaseActivity.firstRun) {
                super.onBackPressed();
            }
        } else {
            // The navigator is closed here. Pressing back on the drawer's dMaharaja list with a
            // selected artist reopens the artist lists for the current album's artist, floored at
            // 0, instead of closing.
            int artistID = SongActivity.folders.get(albumAdapter.selectedId).parentIndex;

            if (artistAdapter.selectedId > 0 && ((SelectableAdapter) drawerList.getAdapter()).listType == ListType.dMaharaja) {
                selectCategory(artistAdapter.selectedId);
                drawerList.setAdapter(artistAdapter = new SelectableAdapter(
                        ListType.artist, Math.max(artistID, 0)));
                altSongList.setAdapter(albumAdapter = new SelectableAdapter(
                        ListType.artist, Math.max(artistID, 0)));
            } else {
                navigator.close();
            }
        }
    }

    public static boolean pageLoaded = false;
    public static SelectableAdapter bookAdapter, offlineAdapter, artsAdapter;
    // The arts list reads this at the row position, starting from position 2.
    public static ArrayList<String> pendingNames = new ArrayList<>();
    public static String shareUrl = "";
    public View queueView;
    public boolean invertColors = false;
    public SeekBar bufferSeekBar;
    public InputMethodManager inputManager;
    public EditText searchBox;
    public SwipeTabLayout audioTabs;
    public DragGridView albumList;

    public SelectableAdapter localSongsAdapter, downloadAdapter, clipAdapter;
    public int[] buttonIds;
    public long lastTime;
    public Runnable hideTask = new InitRunnable(this);

    public PopupWindow activePopup = null;
    // One flag per category name. The last entry is tested as the download-only flag.
    // one entry per category: Bhajans, English, Hindi, Bangoli, Tamil Translation, Telugu Translation, Chinese Translation, Japanese Translation, Portuguese Translation, Offline Only
    public int[] filterBits = new int[categoryNames.length];

    // search in: all, current list only, all songs, all lyrics
    public boolean[] panelFlags = {true, true, false, false};
    // Order matches panelFlags.
    public final String[] searchScopeNames = {"Default", "Current List Only", "All Songs", "All Lyrics"};

    // Index 0 (Title) cannot be unticked in the search menu, so it stays true.
    public boolean[] columnFlags = { true, true, true, true, true };
    // Order matches columnFlags.
    public final String[] fieldNames = { "Title", "Singer", "Author", "Date", "Place" };

    public void onClick(View currentView) {
        Intent emailIntent = null;
        hideKeyboard();

        // Respond to clicks...
        int buttonId = currentView.getId();
        // Branches that open their own popup set this to false, so activePopup is left open at the
        // end.
        boolean clearTempFrame = true;

        if (buttonId == R.id.searchSettings) {
            PopupMenu popup = new PopupMenu(self, currentView);
            hideKeyboard();

            // When "Default" is on, the flags are refreshed before the checkboxes are drawn from
            // them.
            if (panelFlags[0])
                updatePanelFlags();

            // Menu positions are fixed: 0 is "Search In All", 1 is the scope submenu (group 0) and
            // 2 is the field submenu (group 1). The listener addresses them by these positions.
            popup.getMenu().add("Search In All");
            popup.getMenu().addSubMenu("Search In");

            for (int i = 0; i < searchScopeNames.length; i++) {
                // Item ids equal array indices, which the listener uses to index panelFlags and
                // columnFlags.
                popup.getMenu().getItem(1).getSubMenu().add(0, i, i, searchScopeNames[i]);
                popup.getMenu().getItem(1).getSubMenu().getItem(i).setChecked(panelFlags[i]);
            }

            // The group is checkable but not exclusive, so exclusivity between scopes is enforced
            // by hand in the listener.
            popup.getMenu().getItem(1).getSubMenu().setGroupCheckable(0, true, false);

            popup.getMenu().addSubMenu("Search For");
            for (int i = 0; i < fieldNames.length; i++) {
                popup.getMenu().getItem(2).getSubMenu().add(1, i, i, fieldNames[i]);
                popup.getMenu().getItem(2).getSubMenu().getItem(i).setChecked(columnFlags[i]);
            }
            // Title is always searched, because its entry cannot be unticked.
            popup.getMenu().getItem(2).getSubMenu().getItem(0).setEnabled(false);
            popup.getMenu().getItem(2).getSubMenu().setGroupCheckable(1, true, false);

            popup.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.isCheckable()) {
                    int idx = menuItem.getItemId();
                    if (idx == 0)
                        updatePanelFlags();
                    else
                        panelFlags[0] = false;
                    popup.getMenu().getItem(1).getSubMenu().getItem(0).setChecked(panelFlags[0]);

                    if (menuItem.getGroupId() == 0) {
                        menuItem.setChecked(panelFlags[idx] = !panelFlags[idx]);
                        if (idx==0) {
                            updatePanelFlags();
                            for (int i = 0; i < panelFlags.length; i++)
                                popup.getMenu().getItem(1).getSubMenu().getItem(i).setChecked(panelFlags[i]);
                        } else if (idx == 1) {
                            // "Current List Only" excludes every other scope.
                            popup.getMenu().getItem(1).getSubMenu().getItem(0).setChecked(panelFlags[0] = false);
                            popup.getMenu().getItem(1).getSubMenu().getItem(2).setChecked(panelFlags[2] = false);
                            popup.getMenu().getItem(1).getSubMenu().getItem(3).setChecked(panelFlags[3] = false);
                        } else {
                            // "All Songs" and "All Lyrics" clear "Default" and "Current List
                            // Only". If both end up unticked, "Current List Only" is ticked again
                            // so at least one scope stays selected.
                            popup.getMenu().getItem(1).getSubMenu().getItem(0).setChecked(panelFlags[0] = false);
                            popup.getMenu().getItem(1).getSubMenu().getItem(1).setChecked(panelFlags[1] = false);
                            if (!panelFlags[2] && !panelFlags[3])
                                popup.getMenu().getItem(1).getSubMenu().getItem(1).setChecked(panelFlags[1] = true);
                        }
                    } else
                        menuItem.setChecked(columnFlags[idx] = !columnFlags[idx]);

                    // An empty collapsible action view with an expand listener is the usual way to
                    // keep a PopupMenu open after a checkbox tap, so several options can be
                    // changed in one go.
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    menuItem.setActionView(new View(getApplicationContext()));
                    menuItem.setOnActionExpandListener(new NoOpExpandListener(this));
                }  // isCheckable()
                // Returning false leaves the click to the menu's default handling.
                return false;
            });
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // Closing the menu toggles the soft keyboard back and rebuilds the results, so
                    // the new scope and fields take effect.
                    inputManager.toggleSoftInput(0, 0);
                    buildVisibleItems();
                }
            });
            popup.show();

        } else if (buttonId == R.id.clearSearch) {
            searchBox.setText("");

        } else if (fullScreenPanel.getVisibility() == View.VISIBLE)
            onBackPressed();

        // This chain runs separately from the one above, including after back was pressed for an
        // open full-screen panel. Ids handled above reach the final else here, where uri stays
        // empty and nothing is started.
        if (buttonId == R.id.drawer_btn || buttonId == R.id.app_name) {
            navigator.open();

        } else if (buttonId == R.id.name) {
            // Each tap switches the drawer between the artist list and the alternate menu,
            // swapping the click listener with it.
            if (((SelectableAdapter) drawerList.getAdapter()).listType == ListType.dList) {
                drawerList.setAdapter(artistAdapter);
                drawerList.setOnItemClickListener(folderClickListener);
                navigator.pendingClick = true;
            } else {
                drawerList.setAdapter(alternateAdapter);
                drawerList.setOnItemClickListener(menuClickListener);
                navigator.pendingClick = false;
            }

        } else if (buttonId == R.id.menu || buttonId == R.id.menu1) {
            int[] location = new int[2];
            Point point = new Point();
            currentView.getLocationOnScreen(location);
            point.set(location[0], location[1]);
            showMenuPopup(self, currentView);
            clearTempFrame = false;

        } else if (buttonId == R.id.feedback) {
            // ACTION_SENDTO with a mailto URI limits the choice to mail apps.
            emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject: "+ BaseActivity.storagePath +" feedback");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Thanks for approaching us.\n" +
                    "Please write your feedback below.\n\n" +
                    "Please do not change the subject line\n---\n");

        } else if (buttonId == R.id.share_app || buttonId == R.id.send) {
            // The placeholder is appended to the stored text when missing, so the shared text
            // always carries the link. The change stays in settings.
            if (!settings.appShareText.contains("@appUrl"))
                settings.appShareText += "\n\n@appUrl";
            emailIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
            // The link is padded with spaces so it is not joined to neighbouring words.
            emailIntent.putExtra(Intent.EXTRA_TEXT, settings.appShareText.replace("@appUrl", " " + getString(R.string.app_url) + " "));

        } else if (buttonId == R.id.rate_app) {
            emailIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.app_url)));

        } else if (buttonId == R.id.back) {
            onBackPressed();

        } else if (buttonId == R.id.prabhupada_today) {
            startActivity(new Intent(self, sQuote.class));

        } else if (buttonId == R.id.playPauseChantWithSP) {
            toggleChant();

        } else if (buttonId == R.id.stopChantWithSP) {
            stopPlayback();

        } else if (buttonId == R.id.chantWithSPFAB) {
            showChantController();

        } else if (buttonId == R.id.quickBall) {
            float y = currentView.getY(), x = currentView.getX(), dX=0f, dY=0f;
            // The ball moves 8 units of BaseActivity.screenWidth away from the nearer side edge.
            // Vertically it moves 8 units away from the bottom or top band, and otherwise keeps
            // its height.
            if (x < BaseActivity.screenSize.x / 2f)
                dX = BaseActivity.screenWidth * 8;
            else
                dX = BaseActivity.screenWidth * -8;

            if (y>(BaseActivity.screenSize.y-(BaseActivity.screenWidth*20))) // bottom
                dY = BaseActivity.screenWidth * -8;
            else if (y<(BaseActivity.screenWidth * 18))  // top
                dY = BaseActivity.screenWidth * 8;

            // aboutView is placed 4.3 units up and left of the ball. It is snapped at zero
            // duration to 10% size, transparent and turned -180°, then grows and turns back over
            // 200 ms while moving with the ball.
            aboutView.setX(x - (BaseActivity.screenWidth * 4.3f)); aboutView.setY(y - (BaseActivity.screenWidth * 4.3f));
            aboutView.animate().scaleY(.1f).scaleX(.1f).alpha(0).rotation(-180f).setDuration(0).start();
            aboutView.setVisibility(View.VISIBLE);

            aboutView.animate().translationXBy(dX).
                    translationYBy(dY).scaleX(1f).scaleY(1f).alpha(1).rotation(0f).setDuration(200).start();

            currentView.animate().translationXBy(dX).
                    translationYBy(dY).setDuration(200).start();

        } else if (buttonId == R.id.stop) {
            stopPlayback();

        } else if (buttonId == R.id.chant_with_prabhupada || buttonId == R.id.pl_chant || buttonId == R.id.mahamantra) {
            playChant();

        } else if (buttonId == R.id.daily_nectar_container) {
            currentView.setVisibility(View.GONE);

        } else if (buttonId == R.id.send_daily_nectar) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, ((TextView) findViewById(R.id.daily_nectar)).getText() + "-His Holiness Bhakti Rasamrita Swami\n\n" + getString(R.string.app_url));
            shareIntent.setType("text/plain");
            startActivity(shareIntent);

        } else if (buttonId == R.id.search) {
            fullScreenPanel.setVisibility(View.VISIBLE);
            searchBox.setText("");
            searchBox.requestFocus();
            inputManager.toggleSoftInput(0, 0);
            // With the bottom bar hidden on content page 6, the search settings controls are
            // hidden.
            if (bottomBar2.getAlpha()==0 && contentPage.pageId==6) {
                findViewById(R.id.searchSettings).setVisibility(View.GONE);
                findViewById(R.id.sSettings).setVisibility(View.GONE);
            } else {
                findViewById(R.id.searchSettings).setVisibility(View.VISIBLE);
                findViewById(R.id.sSettings).setVisibility(View.VISIBLE);
            }
            buildVisibleItems();

        } else if (buttonId == R.id.filter) {
            PopupMenu popup = new PopupMenu(self, findViewById(R.id.menu));
            // Item id equals category index, which is also the index into filterBits.
            for (int i = 0; i < categoryNames.length; i++) {
                popup.getMenu().add(0, i, i, categoryNames[i]);
            }
            Menu menu = popup.getMenu();
            menu.setGroupCheckable(0, true, false);
            for (int i = 0; i < categoryNames.length; i++) {
                // An entry shows as checked when all of its bits are set in settings.barHeight.
                menu.getItem(i).setChecked((settings.barHeight & filterBits[i]) == filterBits[i]);
            }
            popup.setOnMenuItemClickListener(menuItem -> {
                int id = menuItem.getItemId();
                menuItem.setChecked(!menuItem.isChecked());
                // Ticking ORs the category's bits in and unticking masks them out. The adapters
                // are rebuilt at once so the lists follow the filter.
                settings.barHeight = (menuItem.isChecked()) ?
                        (settings.barHeight | filterBits[id]) : (settings.barHeight & ~filterBits[id]);
                setupAdapters();

                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menuItem.setActionView(new View(getApplicationContext()));
                menuItem.setOnActionExpandListener(new NoOpExpandListenerAlt(this));
                return false;
            });
            popup.show();
        } else if (buttonId == R.id.sort) {
            String[] list;
            // With the bottom bar shown, tab 2 gets the song sorts including album and other tabs
            // get name and count sorts. With the bar hidden (alpha 0), the song sorts without
            // album are offered.
            if (bottomBar2.getAlpha() > 0 && bottomBar2.currentTab != 2)
                list = new String[]{"Sort by Name", "Sort by Song Count"};
            else if (bottomBar2.getAlpha() > 0 && bottomBar2.currentTab == 2)
                list = new String[]{"Sort by Title", "Sort by Album", "Sort by Place", "Sort by Date"};
            else
                list = new String[]{"Sort by Title", "Sort by Place", "Sort by Date"};

            // An open popup window is dismissed at the end of onClick, so the menu then anchors to
            // the menu button instead of a view inside that window.
            PopupMenu popup = new PopupMenu(self, (activePopup!=null && activePopup.isShowing()) ?
                    findViewById(R.id.menu) : currentView);
            for (String s : list) popup.getMenu().add(s);
            popup.setOnMenuItemClickListener(menuItem -> {
                // The sort applies to mainList's adapter while the album header is showing,
                // otherwise to altSongList's.
                SelectableAdapter pl = (SelectableAdapter) (albumHeader.getVisibility() == View.VISIBLE ? mainList : altSongList).getAdapter();
                int flag;
                // Items are matched by title, so these strings must equal the ones offered above.
                // An unknown title gives -1, which skips sorting but still refreshes the list.
                switch (menuItem.getTitle().toString()) {
                    case "Sort by Title":
                        flag=2;
                        break;
                    case "Sort by Name":
                        flag=0;
                        break;
                    case "Sort by Song Count":
                        flag=1;
                        break;
                    case "Sort by Album":
                        flag=3;
                        break;
                    case "Sort by Place":
                        flag=4;
                        break;
                    case "Sort by Date":
                        flag=5;
                        break;
                    default:
                        flag=-1;
                }
                switch (flag) {
                    case 0:
                        // Name, Title and Album share enabledFlags[0], so every one of these taps
                        // flips the direction, even when switching between them.
                        pl.enabledFlags[0] ^= true;
                        // pl.indices holds positions into playlistNames or folders, depending on
                        // the list type. Only that index order changes; the source lists stay as
                        // they are.
                        Collections.sort(pl.indices, (Comparator<Integer>) (lhs, rhs) -> {
                            int val = pl.enabledFlags[0] ? -1 : 1;
                            return (pl.listType == ListType.playlist) ?
                                    playlistNames.get(lhs).compareToIgnoreCase(playlistNames.get(rhs)) * val :
                                    folders.get(lhs).title.compareToIgnoreCase(folders.get(rhs).title) * val;
                        });
                        break;

                    case 1:
                        pl.enabledFlags[1] ^= true;
                        Collections.sort(pl.indices, (Comparator<Integer>) (lhs, rhs) -> {
                            int val = pl.enabledFlags[1] ? -1 : 1;
                            return (pl.listType == ListType.playlist) ?
                                    (playlistSongs.get(lhs).size() - playlistSongs.get(rhs).size()) * val :
                                    (folders.get(lhs).getSongCount() - folders.get(rhs).getSongCount()) * val;
                        });
                        break;

                    case 2:
                        pl.enabledFlags[0] ^= true;
                        Collections.sort(pl.indices, (Comparator<Integer>) (lhs, rhs) -> {
                            int val = pl.enabledFlags[0] ? -1 : 1;
                            return songs.get(lhs).fileName.compareToIgnoreCase(songs.get(rhs).fileName) * val;
                        });
                        break;

                    case 3:
                        pl.enabledFlags[0] ^= true;
                        Collections.sort(pl.indices, (Comparator<Integer>) (lhs, rhs) -> {
                            int val = pl.enabledFlags[0] ? -1 : 1;
                            return folders.get(songs.get(lhs).folderIndex).title.compareToIgnoreCase(folders.get(songs.get(rhs).folderIndex).title) * val;
                        });
                        break;

                    case 4:
                        // Place shares enabledFlags[1] with Song Count; Date has enabledFlags[2]
                        // to itself.
                        pl.enabledFlags[1] ^= true;
                        Collections.sort(pl.indices, (Comparator<Integer>) (lhs, rhs) -> {
                            String t1, t2;
                            t1 = partNames[songs.get(lhs).pageIndex];
                            t2 = partNames[songs.get(rhs).pageIndex];

                            int val = pl.enabledFlags[1] ? -1 : 1;
                            if (val == 1) {
                                // When ascending, an empty place becomes "zzz" so it sorts after
                                // named places. When descending it stays empty, which the negated
                                // order also puts last.
                                t1 = (t1.isEmpty()) ? "zzz" : t1;
                                t2 = (t2.isEmpty()) ? "zzz" : t2;
                            }
                            // val sets the direction: a true flag means descending, and each tap
                            // of the same entry reverses it.
                            return t1.compareToIgnoreCase(t2) * val;
                        });
                        break;

                    case 5:
                        pl.enabledFlags[2] ^= true;
                        Collections.sort(pl.indices, (Comparator<Integer>) (lhs, rhs) -> {
                            long t1, t2;
                            t1 = songs.get(lhs).duration;
                            t2 = songs.get(rhs).duration;

                            int val = pl.enabledFlags[2] ? -1 : 1;
                            if (val == 1) {
                                // When ascending, a zero value is replaced by the current day
                                // count (epoch milliseconds divided by 3600, 1000 and 24). When
                                // descending it stays 0, the smallest value, which the negated
                                // order puts last.
                                t1 = (t1 == 0) ? (new Date().getTime() / 3600 / 1000 / 24) : t1;
                                t2 = (t2 == 0) ? (new Date().getTime() / 3600 / 1000 / 24) : t2;
                            }
                            // The result is built as -1, 0 or 1 because the long difference cannot
                            // be returned as an int without truncation.
                            return ((t1 == t2) ? 0 : ((t1 - t2) < 0 ? -1 : 1)) * val;
                        });
                        break;
                }
                pl.notifyDataSetChanged();
                // Both lists go back to the top after a re-sort.
                altSongList.setSelection(0);
                mainList.setSelection(0);

                return false;
            });
            popup.show();

        } else if (buttonId == R.id.shuffle_all) {
            // Shuffle is forced on and the order rebuilt before skipping, so the next track comes
            // from the new order.
            player.shuffle = true; player.reshuffle(); playNext();

        } else if (buttonId == R.id.preferences_btn) {
            if (bottomBar.getVisibility() == View.VISIBLE)
                onBackPressed();
            showShareSettings();

        } else if (buttonId == R.id.menu_full_screen) {
            contentPage2.setTabButtons(1);
            fullScreenList.setAdapter(new SelectableAdapter(ListType.fullScreenMenu, -1));

        } else {
            if (buttonId == R.id.tab1_ && queueView.getVisibility() == View.VISIBLE)
                audioTabs.setTabButtons(0);
            else if (buttonId == R.id.tab2_ && queueView.getVisibility() == View.VISIBLE)
                audioTabs.setTabButtons(1);
            else if (buttonId == R.id.tab3_ && queueView.getVisibility() == View.VISIBLE)
                audioTabs.setTabButtons(2);

            else if (buttonId == R.id.tab1_)
                bottomBar2.setTabButtons(0);
            else if (buttonId == R.id.tab2_)
                bottomBar2.setTabButtons(1);
            else if (buttonId == R.id.tab3_)
                bottomBar2.setTabButtons(2);

            else if (buttonId == R.id.shuffle) {
                // Control colours are refreshed before the order is rebuilt.
                player.shuffle = !player.shuffle;
                updateControlColors();
                player.reshuffle();

            } else if (buttonId == R.id.repeat) {
                // The pre-increment runs before %, so the mode cycles 0, 1, 2, 0.
                player.repeatMode = ++player.repeatMode % 3;
                updateControlColors();

            } else if (buttonId == R.id.share) {
                    // While the clip panel is open, this button saves the clip under the typed
                    // title instead of offering the menu.
                    if (chantPanel.getVisibility() != View.VISIBLE) {
                        PopupMenu o = new PopupMenu(self, currentView);
                        Menu m = o.getMenu();
                        m.add(0, 1, 1, R.string.share_url);
                        m.add(0, 2, 2, R.string.share_url_at_time);
                        m.add(0, 3, 3, R.string.share_clip);

                        o.setOnMenuItemClickListener(item -> {
                            // Orders 1 to 3 pick: link, link at the current time, clip editor.
                            switch (item.getOrder()) {
                                case 1:
                                    shareSong(-1, false);
                                    break;

                                case 2:
                                    shareSong(-1, true);
                                    break;

                                case 3:
                                    enterFullScreen();
                                    break;
                            }
                            return true;
                        });
                        o.show();
                    } else
                        saveClip(((EditText) findViewById(R.id.clipTitle)).getText().toString());

            } else if (buttonId == R.id.cut) {
                enterFullScreen();

            } else if (buttonId == R.id.clip) {
                saveClip(((EditText) findViewById(R.id.clipTitle)).getText().toString());

            } else if (buttonId == R.id.like_) {
                toggleFavourite(-1);

            } else if (buttonId == R.id.playPause || buttonId == R.id.playPause1) {
                togglePlayback();

            } else if (buttonId == R.id.next) {
                playNext();

            } else if (buttonId == R.id.prev) {
                playPrevious();

            } else if (buttonId == R.id.speed) {
                // setPlaybackParams needs API 23; older devices only get a notice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PopupMenu popup = new PopupMenu(self, currentView);
                    float[] speed = {0.25f, .5f, .75f, 1, 1.25f, 1.5f, 1.75f, 2};
                    Menu subMenu = popup.getMenu();
                    // %s on a float prints for example "0.25 ×" and "1.0 ×". The item order
                    // indexes speed[].
                    for (int i = 0; i < 8; i++)
                        subMenu.add(0, i, i, String.format("%s ×", speed[i]));
                    popup.setOnMenuItemClickListener(item -> {
                        PlayerState.mediaPlayer.setPlaybackParams(PlayerState.mediaPlayer.getPlaybackParams().setSpeed(speed[item.getOrder()]));
                        ((Button) currentView).setText(item.getTitle());
                        refreshPlaybackUi();
                        return false;
                    });
                    popup.show();
                } else {
                    Toast.makeText(self, "This feature is available only for Android M and above", Toast.LENGTH_LONG).show();
                }

            } else if (buttonId == R.id.audio_focus_mode) {
                // which indexes both audioFocusNames and audioFocusIcons, so the two arrays must
                // keep the same order.
                new AlertDialog.Builder(self).setTitle(R.string.audio_focus_prompt)
                        .setItems(PlayerState.audioFocusNames, (dialog, which) -> {
                            settings.audioFocusMode = which;
                            ((ImageButton) currentView).setImageResource(PlayerState.audioFocusIcons[which]);
                        }).show();

            } else if (buttonId == R.id.invertColor1 || buttonId == R.id.invertColor) {
                invertColors ^= true;
                // Both lyrics views are switched together so the two pages match.
                TextView lyrics = contentPage.findViewById(R.id.lyrics), lyrcs = contentPage2.findViewById(R.id.lyrics);
                if (invertColors) {
                    lyrics.setBackgroundResource(R.color.colorPrimary); lyrics.setTextColor(Color.BLUE); lyrics.setShadowLayer(0f, 0f, 0f, 0);
                    lyrcs.setBackgroundResource(R.color.colorPrimary); lyrcs.setTextColor(Color.BLUE); lyrcs.setShadowLayer(0f, 0f, 0f, 0);
                } else {
                    lyrics.setBackgroundResource(android.R.color.transparent); lyrics.setTextColor(Color.WHITE); lyrics.setShadowLayer(8f, 0, 0, Color.RED);
                    lyrcs.setBackgroundResource(android.R.color.transparent); lyrcs.setTextColor(Color.WHITE); lyrcs.setShadowLayer(8f, 0, 0, Color.RED);
                }

            } else if (buttonId == R.id.audio) {
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    // The song list is only built when the queue has a current entry (index above
                    // -1).
                    if (player.queueIndex > -1) {
                        albumList.setAdapter(localSongsAdapter = new SelectableAdapter(ListType.ls, player.queueIndex));
                        albumList.setOnItemClickListener(songClickListener);
                        contentPage2.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
                    }
                } else {
                    // The current lyrics tab maps through lyricsAdapter.indices to the entry to
                    // list.
                    int tabAt = lyricsAdapter.indices.get(contentPage.currentTab);
                    mainList.setAdapter(localSongsAdapter = new SelectableAdapter(ListType.ls, tabAt));
                    mainList.setOnItemClickListener(songClickListener);
                    contentPage.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
                }
                findViewById(R.id.invertColor).setVisibility(View.GONE);
                findViewById(R.id.search).setVisibility(View.VISIBLE);

            } else if (buttonId == R.id.pref_gen) {
                togglePrefPanel(R.id.pref_gen_btns);

            } else if (buttonId == R.id.pref_notification) {
                togglePrefPanel(R.id.pref_notification_btns);

            } else if (buttonId == R.id.pref_storage) {
                togglePrefPanel(R.id.storage);

            } else if (buttonId == R.id.becomingNoisyAction) {
                PopupMenu o = new PopupMenu(self, currentView);
                Menu m = o.getMenu();
                for (int i = 0; i < PlayerState.noisyActionNames.length; i++) m.add(0, i, i, PlayerState.noisyActionNames[i]);
                o.setOnMenuItemClickListener(new PopupMenuClickListener(currentView));
                o.show();

            } else if (buttonId == R.id.shakeAction) {
                PopupMenu o = new PopupMenu(self, currentView);
                Menu m = o.getMenu();
                for (int i = 0; i < PlayerState.shakeActionNames.length; i++) m.add(0, i, i, PlayerState.shakeActionNames[i]);
                o.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        settings.noisyAction = item.getOrder();
                        ((Button) currentView).setText(PlayerState.shakeActionNames[item.getOrder()]);
                        if (item.getOrder() == 2) player.shakeDelay = 1000;
                        return false;
                    }
                });
                o.show();

            } else if (buttonId == R.id.setBackground) {
                PopupMenu o = new PopupMenu(self, currentView);
                Menu m = o.getMenu();
                m.add(0, 0, 0, "Select Color");
                m.add(1, 1, 1, "Select From Album Arte");
                m.add(2, 2, 2, "Select From Device");
                // Item ids: 0 is a solid colour, 1 is album art, 2 is an image from the device.
                PopupMenu.OnMenuItemClickListener l = item -> {
                    switch (item.getItemId()) {
                        case 2:
                            if (requestStoragePermission()) {
                                // The picker opens only once permission is granted. The result
                                // comes back with request code 1.
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                startActivityForResult(Intent.createChooser(intent, "Choose Image"), 1);
                            }
                            break;

                        case 1:
                            backgroundList.setAdapter(artsAdapter);
                            backgroundList.setOnItemClickListener((parent, view2, index, id) -> {
                                // Entries 0 and 1 of pendingNames are stored as they are. Later
                                // entries are file names under BaseActivity.filesDir and are stored as
                                // file URIs.
                                settings.lastSearch = (index==0 || index==1) ? pendingNames.get(index) :
                                        Uri.fromFile(new File(BaseActivity.filesDir, pendingNames.get(index))).toString();
                                applyBackground();
                                shareView.animate().alpha(0f).setDuration(100).start();
                                shareView.postDelayed(fadeInTask, 300);
                                // The picker is one-shot: the list gets clipClickListener back and
                                // is emptied.
                                backgroundList.setOnItemClickListener(clipClickListener);
                                backgroundList.setAdapter(null);
                            });
                            break;

                        case 0:
                            ((ImageView) findViewById(R.id.bg_arte)).setImageBitmap(null);
                            ((ImageView) findViewById(R.id.prevBackground)).setImageBitmap(null);
                            // This clears the image reference before the colour picker is shown.
                            settings.lastSearch = "";
                            applyBackground();
                            findViewById(R.id.colorPicker).setVisibility(View.VISIBLE);
                            break;
                    }
                    return false;
                };
                o.setOnMenuItemClickListener(l);
                o.show();
                // The colour picker is hidden as soon as the menu opens; only option 0 shows it
                // again.
                findViewById(R.id.colorPicker).setVisibility(View.GONE);

            } else if (buttonId == R.id.showFab) {
                // Toggles the floating play button between 0 (hidden) and 1 (shown).
                settings.brightness = ++settings.brightness % 2;
                if (settings.brightness == 1) {
                    quickBallButton.setVisibility(View.VISIBLE);
                    float dX=0f, dY=0f;
                    float x = quickBallButton.getX(), y = quickBallButton.getY();

                    // On show, the button snaps to half a unit from the left edge or 7 units from
                    // the right, whichever side it is on. Vertically it is kept between 10 units
                    // from the top and 12 from the bottom.
                    if (x < BaseActivity.screenSize.x / 2f)
                        dX = (float) BaseActivity.screenWidth / 2;
                    else
                        dX = BaseActivity.screenSize.x - BaseActivity.screenWidth * 7;

                    if (y>(BaseActivity.screenSize.y-(BaseActivity.screenWidth * 12)))     // bottom
                        dY = BaseActivity.screenSize.y - (BaseActivity.screenWidth * 12);
                    else if (y < (BaseActivity.screenWidth * 10))    // top
                        dY = BaseActivity.screenWidth * 10;
                    else
                        dY = y;

                    // The targets become offsets because translationXBy/YBy move relative to the
                    // current place.
                    dX = dX - x; dY = dY - y;

                    quickBallButton.animate().translationXBy(dX).translationYBy(dY).setDuration(200).start();
                    hideQuickBall(quickBallButton);
                } else
                    quickBallButton.setVisibility(View.GONE);

            } else if (buttonId == R.id.fixedBackground) {
                // 0 shows the art view, 1 hides it.
                settings.artMode = ++settings.artMode % 2;
                contentPage.findViewById(R.id.arte).setVisibility((settings.artMode==0) ? View.VISIBLE : View.GONE);

            } else if (buttonId == R.id.offlineVedabase) {
                settings.autoPlay = ++settings.autoPlay % 2;

            } else if (buttonId == R.id.pref_notification_prabhupada_today) {
                // Cycles 0, 1, 2 and redraws the icon for the new value.
                settings.minAngle = ++settings.minAngle % 3;
                updateNotificationIcon(self, settings.minAngle, buttonId, true);

            } else if (currentView.getId() == R.id.vedabasebtn) {
                if (webContainer.getVisibility() == View.GONE) {
                    webContainer.setVisibility(View.VISIBLE);
                    notesWeb.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    ((ImageButton) findViewById(R.id.fab_notes)).setImageResource(R.drawable.note);

                    // The page loads only on the first open; later opens keep the current page.
                    if (webView.getUrl() == null) {
                        File f = getCacheFile("");
                        // && binds tighter than ||. The cached page is skipped when it is missing,
                        // or when autoPlay is not 1 during streaming.
                        if (settings.autoPlay != 1 && player.streaming || !f.exists())
                            webView.loadUrl("https://vedabase.io/en/library/");
                        else
                            webView.loadUrl("file:///"+f.getAbsolutePath());
                    }
                    navigator.close();
                } else
                    webContainer.setVisibility(View.GONE);

            } else if (buttonId == R.id.sp_time) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    TimePicker timePicker = findViewById(R.id.sp_time_picker);
                    // getHour and getMinute need API 23. The first tap shows the picker; the
                    // second reads it and schedules.
                    if (timePicker.getVisibility()==View.GONE) {
                        timePicker.setVisibility(View.VISIBLE);
                        ((Button) currentView).setText(R.string.set_time);
                    } else {
                        timePicker.setVisibility(View.GONE);
                        // Stored as minutes after midnight, e.g. 18:45 gives 18*60+45 = 1125.
                        settings.imageSize = timePicker.getHour() * 60 + timePicker.getMinute();
                        updateTimeButton();
                        Alarm al = new Alarm();
                        al.schedule(self, "spQuoteNotification", 0, settings.imageSize);
                    }
                }

            } else if (buttonId == R.id.sp_not_sound) {
                pickRingtone(3);

            } else if (buttonId == R.id.download_manager) {
                currentView.setVisibility(View.GONE);

            } else if (buttonId == R.id.updating_resources) {
                findViewById(R.id.download_manager).setVisibility(View.VISIBLE);
                downloadAdapter = new SelectableAdapter(ListType.downloadManager, -1);
                ((DragGridView) findViewById(R.id.download_list)).setAdapter(downloadAdapter);

            } else if (buttonId == R.id.cancel_download_manager) {
                if (!downloadStack.isEmpty()) {
                    // Every entry below the top one whose position is not -10 is removed. i--
                    // keeps the index on the element that slid into the removed slot.
                    PendingDownload item = downloadStack.pop();
                    for (int i=0; i < downloadStack.size(); i++) {
                        if (downloadStack.get(i).position != -10)
                            downloadStack.remove(i--);
                    }
                    downloadStack.push(item); // add back latest one
                    downloadAdapter.notifyDataSetChanged();
                }

            } else if (buttonId == R.id.done) {
                findViewById(R.id.colorPicker).setVisibility(View.GONE);

                shareView.animate().alpha(0f).setDuration(100).start();
                shareView.postDelayed(fadeInTask, 300);

            } else if (currentView.getId() == R.id.fab_close) {
                webContainer.setVisibility(View.GONE);
            } else if (currentView.getId() == R.id.reload) {
                ((TextView) webContainer.findViewById(R.id.textView2)).setText(R.string.loading);
                pageLoaded = false;
                ((notesWeb.getVisibility()==View.VISIBLE) ? notesWeb : webView).reload();

            } else if (currentView.getId() == R.id.goForward) {
                if (findViewById(R.id.notes_web_view).getVisibility()==View.VISIBLE) {
                    if (notesWeb.canGoForward())
                        notesWeb.goForward();
                    else
                        Toast.makeText(self, "Can not go further", Toast.LENGTH_SHORT).show();
                } else {
                    if (webView.canGoForward())
                        webView.goForward();
                    else
                        Toast.makeText(self, "Can not go further", Toast.LENGTH_SHORT).show();
                }

            } else if (currentView.getId() == R.id.goFullScreen) {
                ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) webContainer.getLayoutParams();
                // A top margin of 0 means full screen. Leaving it restores the saved margin, or 25
                // units if none was saved.
                if (cParams.topMargin == 0) {
                    cParams.topMargin = webContainer.savedTopMargin == 0 ? BaseActivity.screenWidth * 25 : webContainer.savedTopMargin;
                    webContainer.setLayoutParams(cParams);
                    ((ImageButton) currentView).setImageResource(R.drawable.fullscreen);
                } else {
                    cParams.topMargin = 0;
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                    // Entering full screen also zeroes the web views' own top margin.
                    params.topMargin = 0;
                    webView.setLayoutParams(params); notesWeb.setLayoutParams(params);
                    webContainer.setLayoutParams(cParams);
                    ((ImageButton) currentView).setImageResource(R.drawable.fullscreen_exit);
                }
            } else if (currentView.getId() == R.id.fab_notes) {
                if (findViewById(R.id.notes_web_view).getVisibility()!=View.VISIBLE) {
                    notesWeb.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    // The notes page loads only on the first switch.
                    if (notesWeb.getUrl()==null)
                        notesWeb.loadUrl("https://keep.google.com/");
                    ((ImageButton) findViewById(R.id.fab_notes)).setImageURI(Uri.fromFile(new File(BaseActivity.filesDir, "a1_compressed1")));
                } else {
                    notesWeb.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    ((ImageButton) findViewById(R.id.fab_notes)).setImageResource(R.drawable.note);
                }

            } else if (buttonId == R.id.open_in_yt) {
                Toast.makeText(self, "Opening current page in YouTube Application\n" +
                        "\nPlease subscribe to the Channel", Toast.LENGTH_SHORT).show();
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(libraryWeb.getUrl()));
                startActivity(viewIntent);

            } else if (buttonId == R.id.forward) {
                if (libraryWeb.canGoForward())
                    libraryWeb.goForward();
                scheduleRefresh();

            } else if (buttonId == R.id.refresh) {
                libraryWeb.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.textView2)).setText(R.string.loading);
                pageLoaded = false;
                libraryWeb.reload();

            } else if (buttonId == R.id.about) {
                showSupportPopup(self);
                clearTempFrame = false;

            } else if (buttonId == R.id.bookmarks) {
                navigator.close();
                bookmarkPanel.open();

            } else if (buttonId == R.id.rd_title) {
                // The title text tells which list is shown. Each tap swaps between bookmarks and
                // audio clips, with their icons, buttons, adapter and click listener.
                if (!((TextView) currentView).getText().toString().trim().equals("Bookmarks")) {
                    ((TextView) currentView).setText(R.string.bookmarks);
                    // Context.getDrawable(int) needs API 21, so older devices keep the previous
                    // icons.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((TextView) currentView).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.bookmark),
                                null, getDrawable(R.drawable.music_q), null);
                    }
                    bookmarkPanel.findViewById(R.id.add_bookmark).setVisibility(View.VISIBLE);
                    bookmarkPanel.findViewById(R.id.cut).setVisibility(View.GONE);
                    ((DragGridView) findViewById(R.id.rd_list)).setAdapter(bookmarkAdapter);
                    ((DragGridView) findViewById(R.id.rd_list)).setOnItemClickListener(bookmarkClickListener);
                } else {
                    ((TextView) currentView).setText(R.string.audio_clips);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((TextView) currentView).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.music_q),
                                null, getDrawable(R.drawable.bookmark), null);
                    }
                    bookmarkPanel.findViewById(R.id.add_bookmark).setVisibility(View.GONE);
                    bookmarkPanel.findViewById(R.id.cut).setVisibility(View.VISIBLE);
                    // The adapter is rebuilt on every switch so the list shows the current clips.
                    clipAdapter = new SelectableAdapter(ListType.clip, -1);
                    ((DragGridView) findViewById(R.id.rd_list)).setAdapter(clipAdapter);
                    ((DragGridView) findViewById(R.id.rd_list)).setOnItemClickListener(clipClickListener);
                }
            } else if (buttonId == R.id.add_bookmark) {
                editBookmark(-1);
            } else if (buttonId == R.id.addPlaylist) {
                createPlaylistDialog(-10, true, -10);
            } else if (buttonId == R.id.add_to_wa) {
                addToWhatsApp(StickerPackActivity.selectedPack);
            } else if (buttonId == R.id.prabhupada_str) {
                shareQuote();
            } else {
                String uri = "";
                if (buttonId == R.id.fb)
                    uri = "https://www.facebook.com/example-page/";
                else if (buttonId == R.id.app)
                    uri = getString(R.string.app_url);
                else if (buttonId == R.id.twitter || buttonId == R.id.in)
                    uri = "";
                else if (buttonId == R.id.yt)
                    uri = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
                else if (buttonId == R.id.web)
                    uri = "http://www.radhanathswami.com/srila-prabhupada/";

                // Buttons without a link, including twitter and in, start nothing.
                if (!uri.equals(""))
                    emailIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
            }
        }
        // An open popup window is closed before any intent is launched.
        if (activePopup != null && clearTempFrame) activePopup.dismiss();
        if (emailIntent != null) startActivity(emailIntent);
    }

    public static AlertDialog.Builder alertBuilder;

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
            BaseActivity.screenSize.x = Resources.getSystem().getDisplayMetrics().widthPixels;
            BaseActivity.screenSize.y = Resources.getSystem().getDisplayMetrics().heightPixels;
            double a = getStatusBarHeight();
            double b = BaseActivity.screenWidth;
            if (a > b * 2.4)
                BaseActivity.screenSize.y += getStatusBarHeight();
            navigator.removeAllViews();
            navigator.setupViews();
            setupViews();
            navigator.close();
            bookmarkPanel.close();
            selectCategory(currentAlbum);
            drawerList.setOnTouchListener(ViewTouchHandler.INSTANCE);
            // Since screenWidth is 10dp in pixels, this places the button 20dp left of its
            // parent's edge.
            quickBallButton.setX(BaseActivity.screenWidth * -2);

            findViewById(R.id.chantWithSPFAB).setX(BaseActivity.screenWidth * -2);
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
        BaseActivity.scaleFactor = (BaseActivity.screenWidth = getResources().getDimensionPixelSize(R.dimen.dp10)) / 10;
        BaseActivity.screenSize.x = Resources.getSystem().getDisplayMetrics().widthPixels;
        BaseActivity.screenSize.y = Resources.getSystem().getDisplayMetrics().heightPixels;
        // The threshold is 2.4 times the pixel size of 10dp, which is 24dp. For example, with 10dp
        // = 30 px the threshold is 72 px, so a 96 px status bar is added to the height and a 60 px
        // one is not.
        double a = getStatusBarHeight();
        double b = BaseActivity.screenWidth;
        if (a > b * 2.4)
            BaseActivity.screenSize.y += getStatusBarHeight();

        BaseActivity.screenHeight = getResources().getDimensionPixelSize(R.dimen.drawerWidth);
        BaseActivity.storagePath = getString(R.string.app_name);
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
        // serviceIntent stays set after the first start, so the service is bound once per
        // instance. This matches the single unbind in onDestroy.
        if (serviceIntent == null) { // If the player service hasn't been started yet
            serviceIntent = new Intent(this, PlayerState.class);
            startService(serviceIntent); // Create service
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE); // Connect to the player service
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

        MediaPlayer mediaPlayer = PlayerState.chantPlayer;
        // The icon reflects the player state only at build time. A state change needs this method
        // called again to update the button.
        int drawableId = mediaPlayer != null && mediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        Notification.Builder mBuilder = new Notification.Builder(act)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.sp)
                .setContentTitle("Chant with Srila Prabhupada")
                .setContentText(Strings.prefixed("Volume: ").append(lastPosition).append(" % of system volume").toString())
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

    public void setupViews() {
        bookmarkPanel.contentView = navigator.contentView = findViewById(R.id.bg);
        File file = new File(BaseActivity.filesDir, "a1_compressed1");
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

    public Intent serviceIntent = null;

    // These are the views of an album-style row, kept in the row's tag so recycled rows skip
    // findViewById.
    public static class AlbumHolder {
        public ImageView artView, background;
        public TextView title, subtitle, detailView;
    }

    // This adapter serves every list in the activity. hasMenu chooses the song-row layout, and
    // listType decides how album-style rows are bound. indices maps each row position to an index
    // in the backing list.
    public class SelectableAdapter extends BaseAdapter {
        /**
         * labels and icons are parallel arrays of twelve entries. Index i of one matches index i
         * of the other, so edit both together.
         */
        public String[] labels = {"Library", "Video Library", "Song Book", "💖 Buy Books 💖", "Favourites", "Offline", "Playing Queue", "Now Playing", "Srila Prabhupada Stickers",
                "Preferences", "More Apps", "About Us"}, subtitles;
        public int[] icons = {R.drawable.music_lib, R.drawable.video_library, R.drawable.book, R.drawable.book, R.drawable.thumb_pink, R.drawable.download, R.drawable.music_q, R.drawable.music_note, R.drawable.ic_baseline_photo_24, R.drawable.setting, R.drawable.near_me,
                R.drawable.info};
        public ListType listType;
        public ArrayList<Integer> indices = new ArrayList<>();
        /**
         * Four entries, all selected at start.
         */
        public boolean[] enabledFlags = new boolean[] {true,true,true,true};
        public boolean[] selectedStates = null;
        public int count = icons.length;
        public boolean hasMenu;
        public int selectedId, layoutRes = R.layout.lid, columnCount = 0;
        public DragMode dragMode = DragMode.notDraggable;


        @Override
        public int getCount() {
            // These types take their count live from shared collections on each call. All others
            // keep the count fixed at construction or filtering.
            if      (listType == ListType.downloadManager)  count = SongActivity.downloadStack.size();
            else if (listType == ListType.bookmark  )       count = bookmarks.size();
            else if (listType == ListType.clip      )       count = clips.size();
            else if (listType == ListType.offline   )       count = indices.size();
            else if (listType == ListType.vedabase  )       count = vedabaseFiles.size();
            else if (listType == ListType.arts      )       count = pendingNames.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved through indices and the shared collections, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public SelectableAdapter(ListType list, int id){
            listType = list;
            selectedId = id;
            indices.clear();
            switch (listType) {
                case lyrics:
                    indices = categories.get(selectedId).songIndices;
                    layoutRes = R.layout.lip;
                    count = indices.size();
                    break;
                case fullScreenMenu:
                    layoutRes = R.layout.lifm;
                    labels = new String[]{"Add to Playlist", "Go to Album", "Share", "Favourite", "Tag Lyrics"};
                    icons = new int[]{R.drawable.music_q, R.drawable.sp_round, R.drawable.ic_reply_black_24dp,
                            R.drawable.fav, R.drawable.book};
                    count = icons.length;
                    break;
                case dMaharaja:
                    indices.addAll(folders.get(selectedId).children);
                    layoutRes = R.layout.lidm;
                    count = indices.size();
                    break;
                case downloadManager:
                    count = SongActivity.downloadStack.size();
                    layoutRes = R.layout.lid_;
                    break;
                case playlist:
                    subtitles = new String[]{"*Share Playlist", "Play", "Shuffle All", "Add to Queue", "Add to Playlist",
                            "Add to Favourites", "Remove from Favourites", "Download All", "Remove Playlist"};
                    layoutRes = R.layout.lip;
                    // The two extra rows go past the playlists. indices holds only the playlist
                    // positions, and this count survives because playlist takes the early return
                    // below.
                    count = playlistNames.size() + 2;
                    for (int i = 0; i < playlistNames.size(); i++)
                        indices.add((i));
                    break;
                case vedabase:
                    for (int i = 0; i < vedabaseFiles.size(); i++) indices.add(i);
                    layoutRes = R.layout.lip;
                    count = vedabaseFiles.size();
                    break;
                case artist:
                    layoutRes = R.layout.lip;
                    subtitles = new String[]{"Play", "Shuffle All", "Add to Queue", "Add to Playlist",
                            "Add to Favourites", "Remove from Favourites", "Download All"};
                    indices.addAll(folders.get(selectedId).children);
                    count = indices.size();
                    break;
                case fav:
                    layoutRes = R.layout.lia;
                    subtitles = new String[]{"Share", "Add to Queue", "Add to Playlist", "Play Next", "Play",
                            "download", "Go to Album", "Tag Lyrics"};
                    dragMode = DragMode.draggable;
                    for (int i = 0; i < songs.size(); i++) {
                        // favourites is indexed by song position, in parallel with songs.
                        if (favourites.get(i))
                            indices.add(i);
                    }
                    count = indices.size();
                    break;
                case allSongs:
                    layoutRes = R.layout.lia;
                    subtitles = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
                            "download", "Go to Album", "Tag Lyrics"};
                    count = songs.size();
                    for (int i = 0; i < count; i++)
                        indices.add((i));
                    break;
                case offline:
                    layoutRes = R.layout.lia;
                    subtitles = new String[]{"Share", "Add to Queue", "Add to Playlist", "Play Next", "Play",
                            "download", "Go to Album", "Tag Lyrics"};
                    dragMode = DragMode.draggable;
                    for (int i = 0; i < songs.size(); i++) {
                        if ((new File(BaseActivity.filesDir,
                                Strings.prefixed("bsrm_").append(songs.get(i).sourceCode).append(".mp3").toString())).exists())
                            indices.add(i);
                    }
                    count = indices.size();
                    break;
                case storage:
                    layoutRes = R.layout.lias;
                    subtitles = new String[0];
                    for (int i = 0; i < songs.size(); i++) {
                        if ((new File(BaseActivity.filesDir,
                                Strings.prefixed("bsrm_").append(songs.get(i).sourceCode).append(".mp3").toString())).exists())
                        indices.add(i);
                    }
                    count = indices.size();
                    break;
                case arts:
                    // pendingNames is static, so rebuilding it here changes the list behind every
                    // arts adapter. getCount reads its size on each call.
                    pendingNames.clear();
                    pendingNames.add("haribol");
                    pendingNames.add("sp");
                    pendingNames.add("background_img.jpg");
                    pendingNames.add("bg1.jpg");
                    for (int i = 0; i < 500; i++) {
                        File f = new File(BaseActivity.filesDir, "arte_" + i);
                        // Files of IGNORABLE_SIZE bytes or fewer are treated as absent. Only
                        // arte_0 to arte_499 are probed.
                        if (f.exists() && f.length() > IGNORABLE_SIZE)
                            pendingNames.add("arte_" + i);
                        f = new File(BaseActivity.filesDir, "arte_" + i + "_comp");
                        if (f.exists() && f.length() > IGNORABLE_SIZE)
                            pendingNames.add("arte_" + i + "_comp");
                    }
                    for (int i = 0; i < categories.size(); i++) {
                        File f = new File(BaseActivity.filesDir, "a" + i);
                        if (f.exists() && f.length() > IGNORABLE_SIZE)
                            pendingNames.add("a" + i);
                        f = new File(BaseActivity.filesDir, "a" + i + "_compressed1");
                        if (f.exists() && f.length() > IGNORABLE_SIZE)
                            pendingNames.add("a" + i + "_compressed1");
                    }
                    layoutRes = R.layout.li_arte;
                    count = pendingNames.size();
                    break;
                case ls:
                    layoutRes = R.layout.lia;
                    subtitles = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
                            "download", "Go to Album"};
                    indices = lyricsList.get(selectedId).songIndices;
                    count = indices.size();
                    break;
                case authors:
                    for (int i = 0; i < categories.size(); i++) {
                        indices.add(i);
                    }
                    layoutRes = R.layout.lip;
                    count = indices.size();
                    break;
                case mAudio:
                    subtitles = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
                            "download", "Tag Lyrics"};
                    indices.addAll(folders.get(selectedId).collectSongs());
                    count = indices.size();
                    layoutRes = R.layout.lia;
                    break;
                case bookmark:
                    count = bookmarks.size();
                    layoutRes = R.layout.lib;
                    break;
                case clip:
                    count = clips.size();
                    layoutRes = R.layout.lib;
                    break;
                case plAudios:
                    layoutRes = R.layout.lia;
                    dragMode = DragMode.draggable;
                    subtitles = new String[]{"Share", "Remove from Playlist", "Play Next", "Play",
                            "Add to Queue", "download", "Go to Album", "Add to Playlist", "Tag Lyrics"};
                    indices.addAll(playlistSongs.get(selectedId));
                    count = indices.size();
                    break;
                case Q:
                    subtitles = new String[]{"Share", "Remove from Queue", "Add to Playlist", "Play Next", "Play",
                            "download", "Go to Album", "Tag Lyrics"};
                    // This shares player.queue rather than copying it, so the filtering below
                    // removes entries from the queue itself. player must be set before a Q adapter
                    // is built. The lyrics and ls cases share their source lists the same way.
                    indices = player.queue;
                    count = indices.size();
                    layoutRes = R.layout.lia;
                    dragMode = DragMode.draggable;
                    break;
                // dList has no case. It keeps the default layout, labels and a count of
                // icons.length.
                default:
                    return;

            }
            // Only the song-row layouts (lia, lias) get the download and category filters.
            // dMaharaja and artist get the category filter by folder. Every other type returns
            // before the last line, so the count set in its case stays.
            hasMenu = layoutRes == R.layout.lia || layoutRes == R.layout.lias;
            ArrayList<Integer> rr;
            if (hasMenu) {
                rr = new ArrayList<>();
                // highest filter bit set: keep only songs that are downloaded
                if ((settings.barHeight&filterBits[filterBits.length-1]) ==
                        filterBits[filterBits.length-1]) {
                    for (int i = 0; i < indices.size(); i++) {
                        File f = new File(BaseActivity.filesDir,
                                Strings.prefixed("bsrm_").append(songs.get(indices.get(i)).sourceCode).append(".mp3").toString());
                        // Files that are missing or under 1000 bytes count as not downloaded. The
                        // offline and storage cases above test only exists(), so a short file is
                        // listed there but dropped here.
                        if (!f.exists() || f.length() < 1000)
                            rr.add(indices.get(i));
                    }
                    indices.removeAll(rr);
                }
                // not all category bits set: keep only items of the selected categories
                if ((settings.barHeight & filterBits[filterBits.length - 1] - 1) !=
                        filterBits[filterBits.length - 1] - 1) {
                    // A new list is needed because the first rr has already been used by
                    // removeAll.
                    rr = new ArrayList<>();
                    for (int i = 0; i < indices.size(); i++) {
                        for (int j = 0; j < filterBits.length - 2; j++) {
                            if ((settings.barHeight & filterBits[j]) == filterBits[j] &&
                                    songs.get((int) indices.get(i)).sourceCode/100000 == j)
                                rr.add(indices.get(i));
                        }
                    }
                    indices.clear();
                    indices.addAll(rr);
                }
            }
            else if (listType==ListType.dMaharaja || listType==ListType.artist) {
                if ((settings.barHeight&filterBits[filterBits.length-1] - 1) !=
                       filterBits[filterBits.length-1] - 1) {
                    rr = new ArrayList<>();
                    for (int i = 0; i < indices.size(); i++) {
                        for (int j=0; j<filterBits.length-2; j++) {
                            if ((settings.barHeight&filterBits[j]) == filterBits[j] &&
                                folders.get((int) indices.get(i)).groupIndex == j)
                                    rr.add(indices.get(i));
                        }
                    }
                    indices.clear();
                    indices.addAll(rr);
                }
            }
            else return;
            count = indices.size();
        }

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
                        timeInfo = dateFormat2.format((long) tempSng.duration * 24 * 60 * 60 * 1000 + timeStamp)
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
                        aHolder.subtitle.setText(folder.children.size() > 0
                                ? getString(R.string.albums_and_songs, folder.children.size(), folder.getSongCount())
                                : getString(R.string.songs, folder.getSongCount()));
                        // folder.groupIndex indexes languageNames directly, so it must stay within 0
                        // to 8.
                        aHolder.detailView.setText(languageNames[folder.groupIndex]);
                        String strCreator="arte_"+folder.sequence;
                        File artPath= new File(BaseActivity.filesDir,strCreator+"_comp");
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
                        convertView.animate().translationY(BaseActivity.scaleFactor * -4.5f * position).alpha(0f)
                                .setDuration(0).start();
                        convertView.findViewById(R.id.title).animate().translationX(BaseActivity.scaleFactor * 200)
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
                        File artPath= new File(BaseActivity.filesDir,strCreator+"_compressed1");
                        if(artPath.exists()&&artPath.length()>10) {
                            aHolder.artView.setImageURI(Uri.fromFile(artPath));
                        }else{
                            aHolder.artView.setImageResource(R.drawable.sp_round);
                        }
                        break;
                    }
                    case lyrics: {
                        aHolder.background.setVisibility(View.GONE);
                        aHolder.title.setText(lyricsList.get(indices.get(position)).name);
                        aHolder.subtitle.setText(categories.get(lyricsList.get(indices.get(position)).categoryIndex).name);
                        String strCreator="a"+lyricsList.get(indices.get(position)).categoryIndex;
                        File artPath= new File(BaseActivity.filesDir,strCreator+"_compressed1");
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
                        PendingDownload curInfo = downloadStack.get(count - position - 1);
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
                            File artPath= new File(BaseActivity.filesDir,strCreator+"_comp");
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
                                        long length = new File(BaseActivity.filesDir, "" + tempSng3.sourceCode).length();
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
                                iView.setImageURI(Uri.fromFile(new File(BaseActivity.filesDir, pendingNames.get(position))));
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

    public class DownloadTask {
        public boolean cancelled = false, showProgress = true;
        public PendingDownload track;
        public int trackIndex = 0;

        public void download(final Integer... params) {
            // The timeout lets the wake lock expire by itself after 10 minutes if it is never
            // released.
            BaseActivity.wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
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
                File file = new File(BaseActivity.filesDir, Strings.prefixed("bsrm_").append(songs.get(trackIndex).sourceCode).append(".mp3").toString());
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
            if (BaseActivity.wakeLock.isHeld())
                BaseActivity.wakeLock.release();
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

    public enum DragMode {
        draggable, notDraggable
    }

    public int[] socialIds;

    public Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {

            if (bottomBar.getVisibility() != View.VISIBLE)
                blurredBackground.expand();
            progressView.setVisibility(View.GONE);
        }
    };
    public DragGridView storageList;
    public View chantButton;
    public ProgressDialog progressDialog;
    public SeekBar bassSeek, alphaSeekBar;

    // Size in bytes at or below which an art file is ignored.
    static final int IGNORABLE_SIZE = 10;
    public int currentIndex = 0;

    // Upper bound on the number of search result rows the adapter reports.
    public int maxClipCount=50;
    public int[] resIds;
    public static String currentSong = "";
    public SelectableAdapter favouritesAdapter;

    public long timeStamp;
    public final DragGridView.DragListener dragListener = new DragGridView.DragListener() {};
    // One formatter is shared by all instances and uses the device's default locale for day and
    // month names.
    public static SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE MMM dd, yyyy", Locale.getDefault());

    // For queued downloads with code 4, songIndex indexes this array.
    public static String[] chantingFiles = {
            "srila_prabhupada_chanting.mp3"};
    public int counter = 0;

    public Controller controller;

    public String searchQuery;
   public ArrayList<Track> filteredItems = new ArrayList<>();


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
                convertView = LayoutInflater.from(self).inflate(R.layout.lia, parent, false);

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
                    elem.fileName = elem.fileName.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>");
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
                    // added to timeStamp. A zero day count shows no date.
                    String dateTxt = days == 0L ? "" : dateFormat2.format(days * 3600000L * 24L + timeStamp).replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>");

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
                    final SongGroup album = SongActivity.folders.get(albumAdapter.indices.get(song.index));

                    holder.titleText.setText(Html.fromHtml(album.title.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>")));
                    holder.dateText.setText(getString(R.string.songs, album.collectSongs().size()));
                    // Entry 0 of languageNames is empty, so group index 0 shows no language.
                    holder.languageText.setText(languageNames[album.groupIndex]);
                    String derivedPath = "arte_" + album.sequence;
                    // Album art is loaded from "arte_<sequence>_comp" only when that file exists.
                    File artFile = new File(BaseActivity.filesDir, derivedPath + "_comp");
                    if(artFile.exists()) holder.icon.setImageURI(Uri.fromFile(artFile));

                    holder.albumView.setText(R.string.album);
                    break;

                case 2:
                    menuItems = new String[]{"*Share Playlist", "Play", "Shuffle All", "Add to Queue",  "Add to Playlist","Add to Favourites", "Remove from Favourites", "Download All",  "Remove Playlist"};
                    showItemMenu(holder.menuButton, null, position, menuItems);

                    holder.titleText.setText(Html.fromHtml(playlistNames.get(song.index).replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>")));
                    holder.dateText.setText(getString(R.string.songs, playlistSongs.get(song.index).size()));
                    holder.icon.setImageResource(R.drawable.sp_round);
                    holder.albumView.setText(R.string.playlist);
                    break;

                case 3: {
                    final Category cat = categories.get(song.index);

                    holder.titleText.setText(Html.fromHtml(cat.name.replaceAll("(?i)"+searchQuery, "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + searchQuery.toUpperCase() + "</font></span>")));
                    holder.dateText.setText(getString(R.string.songs, cat.songIndices.size()));

                    // Author art is looked up by the category position, as "a<index>_compressed1".
                    String imageName = "a" + song.index;
                    File file = new File(BaseActivity.filesDir, imageName + "_compressed1");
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
                    File file1 = new File(BaseActivity.filesDir, imageName + "_compressed1");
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
