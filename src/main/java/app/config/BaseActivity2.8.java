package app.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import app.receiver.PlayerState;
import app.ui.CustomWebView;
import app.ui.DragGridView;
import app.ui.DraggableFrame;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends SongActivity implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {
    public DragGridView mainList, drawerList, altSongList, fullScreenList, backgroundList;
    public CustomWebView webView, notesWeb, libraryWeb;
    public DraggableFrame webContainer;
    public DraggableFrame bottomControls;
    public SeekBar speedSeekBar, balanceSeek;
    public NotificationManager mNotifyMgr;
    public PlayerState player;
    public TextView folderTitle;
    public ImageButton playButton;
    public static int selectedFolder = 0;
    public static final String[] languageNames = {"", "Eng","Hindi", "Bangoli","Tamil","Telugu", "Chinese", "Japanese", "Portuguese"};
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
        public int backR = 150;
        public int backG = 150;
        public int backB = 160;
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
        public float lyricsScale = 0F;
    }

    public int chantFabVisibility = View.GONE;
    public boolean chantPaused = false;
    public Runnable showProgressTask = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.VISIBLE);
            // The background is expanded only while the bottom bar is hidden.
            if(bottomBar.getVisibility() != View.VISIBLE)blurredBackground.expand();
        }
    };
    public Runnable fadeInTask = new Runnable() {
        @Override
        public void run() {
            shareView.animate().alpha(1).setDuration(800);
        }
    };

    public static class ViewHolder {
        public TextView titleText, artistText, albumText, dateText, authorText, albumView;
        public ImageButton playButton, menuButton, moreButton;
        public ImageView icon;
    }

    public static class Track {
        public String title;
        public int type, index;
        public Track(String s, int i, int i2, int o) {
            title = s;
            type = i;
            this.index = o;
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
        selectedFolder = index;
        folderTitle.setText(Html.fromHtml("<u>" + folders.get(selectedFolder).name + "</u>"));

        String[] strArr = new String[]{"https://social.example/page/", "", "", "https://video.example/channel/"};

        // Exactly four social buttons are expected. A button whose URL entry is empty is hidden.
        for (int i2 = 0; i2 < 4; i2++) {
            socialButtons[i2].setVisibility(strArr[i2].isEmpty() ? View.GONE : View.VISIBLE);
        }
        final String artUrl = "arte_" + folders.get(selectedFolder).artId;
        final File imgFile = new File(BaseActivity.filesDir, artUrl);
        final File bgImage = new File(BaseActivity.filesDir, "background_img.jpg");

        final ImageView im = navigator.findViewById(R.id.arte);
        final ImageView im2 = contentPage.findViewById(R.id.arte);

        // A negative artId marks a user-chosen background, which is shown in both image views.
        if (folders.get(selectedFolder).artId < 0) {//Custom image selected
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
        if (PlayerState.mediaPlayer != null) {
            PlayerState.mediaPlayer.stop();
            PlayerState.mediaPlayer.release();
            PlayerState.mediaPlayer = null;
            if(findViewById(R.id.chantWithSPController).getVisibility() == View.VISIBLE)
                closeChantController();

            chantFabVisibility = View.GONE;
            findViewById(R.id.chantWithSPFAB).setVisibility(View.GONE);
            chantPaused = true;
        }
        // Notification 101 is cancelled even when no player was running.
        mNotifyMgr.cancel(101);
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
        if((settings.autoPlay == 1 || !player.isOffline()) && cacheFile.exists())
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
            float devPos = playButton.getX();
            float xTarget = -devPos;

            // The target moves the ball back to the nearer edge. It uses half a width unit from
            // the left edge, or seven units in from the right edge.
            if(devPos < BaseActivity.screenSize.x /2f) xTarget += BaseActivity.screenWidth/2f;
            else xTarget += (BaseActivity.screenSize.x - BaseActivity.screenWidth * 7);
            playButton.animate().translationXBy(xTarget).setDuration(200).start();

            aboutView.animate().translationXBy(xTarget).scaleX(.1f).scaleY(0.1f).rotation(-90).alpha(0)
                    .setDuration(200).start();

            // Hiding waits 220 ms, just past the 200 ms slide-and-shrink animation, so the view
            // disappears only after it has finished moving.
            aboutView.postDelayed(() -> {
                aboutView.setVisibility(View.GONE);
                hideQuickBall(playButton);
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
                        SongActivity.folders.get(albumAdapter.selectedId).artistId);
                altSongList.setAdapter(albumAdapter = new SelectableAdapter(
                        ListType.artist,
                        SongActivity.folders.get(albumAdapter.selectedId).artistId));
            } else if (BaseActivity.firstRun) {
                super.onBackPressed();
            }
        } else {
            // The navigator is closed here. Pressing back on the drawer's dMaharaja list with a
            // selected artist reopens the artist lists for the current album's artist, floored at
            // 0, instead of closing.
            int artistID = SongActivity.folders.get(albumAdapter.selectedId).artistId;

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
}
