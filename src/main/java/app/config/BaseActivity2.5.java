package app.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import app.receiver.PlayerState;
import app.ui.CustomWebView;
import app.ui.DragGridView;
import app.ui.DraggableFrame;
import app.ui.PlayerPanel;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends AppBase implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {

    public static Settings settings = new Settings();
    public static TrackAdapter offlineAdapter, bookAdapter;
    public static boolean pageLoaded = false;
    public DragGridView mainList, albumList, altSongList, fullScreenList;
    public DraggableFrame webContainer;
    public TrackAdapter artistAdapter2, favouritesAdapter;
    public SwipeTabLayout bottomBar2;
    public View shareView, bottomBar;
    public SeekBar bassSeek, balanceSeek;
    public Runnable hideTask = new InitRunnable(this);
    public PopupWindow activePopup = null;
    public int chantFabVisibility = View.GONE;
    public String currentPlaylist = "untitled";
    public PopupWindow menuPopup = null, overlayPopup = null;

    public long lastClickTime;
    public Runnable downloadDoneRunnable = new Runnable() {
        @Override
        public void run() {
            BaseActivity2.this.progressView.setVisibility(View.VISIBLE);
            if (BaseActivity2.this.bottomBar.getVisibility() != View.VISIBLE)
                BaseActivity2.this.blurredBackground.expand();
        }
    };
    public PlayerState player;
    public float dragX;

    public DraggableFrame bottomControls;

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView setupWebView(int id, int panelId, boolean zoom) {
        final CustomWebView webView = findViewById(id);

        final View panel = findViewById(panelId);
        final View parent = (View) findViewById(id).getParent();

        webView.setVisibility(View.GONE);
        WebSettings settings = webView.getSettings();
        settings.setAppCachePath(getBaseContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(zoom);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // pageLoaded is static, so once any web view sets it, no web view archives or
                // reveals its page on finish.
                if (!pageLoaded) {
                    // Keep an offline archive of each visited page
                    if (view.getId() == R.id.veda_web_view) {
                        // A page loaded from a saved .mht archive is not archived a second time.
                        if (!url.endsWith(".mht")) {
                            File file = getCacheFile(url);
                            // An archive is written only on the first visit to a URL, and
                            // bookAdapter is refreshed so the new file appears in the list.
                            if (!file.exists()) {
                                webView.saveWebArchive(file.getAbsolutePath());
                                vedabaseFiles.add(file.getName());
                                bookAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
                // Setting pageLoaded here also stops any later onPageFinished from showing this or
                // another web view.
                webView.setVisibility(View.GONE);
                pageLoaded = true;
                TextView con = parent.findViewById(R.id.textView2);
                con.setText(R.string.error_connecting);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The view is hidden before every navigation and shown again by onPageFinished.
                webView.setVisibility(View.GONE);
                // External apps and social links open outside the web view
                if (url.startsWith("https://plus") ||
                        url.startsWith("https://play") ||
                        url.startsWith("market://") ||
                        url.startsWith("vnd:youtube") ||
                        url.startsWith("tel:") ||
                        url.startsWith("mailto:") ||
                        url.startsWith("sms:") ||
                        url.startsWith("twitter") ||
                        url.contains("facebook")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    if (view.getId() == R.id.veda_web_view) {
                        // The saved archive replaces the network page only when autoPlay is 1 or
                        // nothing is playing.
                        if (BaseActivity2.settings.autoPlay == 1 || !player.isPlaying()) {
                            File file = getCacheFile(url);
                            if (file.exists()) {
                                view.loadUrl(new StringBuilder().append("file:///").append(file.getAbsolutePath()).toString());
                                return true;
                            }
                        }
                    }
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }
        });

        webView.setGestureDetector(new GestureDetector(self, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Multi-touch flings are ignored so pinch zoom does not toggle the panel.
                if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1)
                    try {
                        // A fling more than 20 pixels upward hides the panel and drops the top
                        // margin to 0.
                        if (e1.getY() - e2.getY() > 20) {
                            panel.setVisibility(View.GONE);
                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                            marginParams.topMargin = 0;
                            webView.setLayoutParams(marginParams);
                            webView.invalidate();
                            return false;
                        } else if (e2.getY() - e1.getY() > 20) {
                            panel.setVisibility(View.VISIBLE);
                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                            ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) webContainer.getLayoutParams();
                            // The margin is restored only while webContainer itself has a non-zero
                            // top margin.
                            if (marginParams2.topMargin != 0) marginParams.topMargin = screenWidth;
                            webView.setLayoutParams(marginParams);
                            webView.invalidate();
                            return false;
                        }
                    } catch (Exception eee) {
                        webView.invalidate();
                    }
                // The fling is never consumed, so the web view still scrolls.
                return false;
            }

        }));

        return webView;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView titleText, artistText, authorText, albumText, dateText, albumView;
        public ImageButton playButton, menuButton, moreButton;
    }

    public enum ListType {dList, dMaharaja, fullScreenMenu, playlist, artist, authors, lyrics, plAudios, mAudio, Q, fav, offline, allSongs, ls, downloadManager, arts, storage, bookmark, clip, vedabase}

    @Override
    public void onSwipeStart() {
        fullScreenList.setAdapter(null);
    }

    @Override
    public void toggleFavourite(int index) {
        // An index of -1 means the current track.
        int pos;
        if (index == -1) {
            pos = PlayerState.current.index;
        } else pos = index;

        boolean fav = !favourites.get(pos);
        favourites.set(pos, fav);
        favouritesAdapter = new TrackAdapter(BaseActivity2.ListType.fav, -1);
        artistAdapter2 = new TrackAdapter(BaseActivity2.ListType.playlist, -1);
        player.refresh();
        // Rows are redrawn only when the current track was toggled from the player.
        if (index == -1) {
            // Scroll away and back so the visible rows redraw
            altSongList.scrollListBy(screenSize.y);
            mainList.scrollListBy(screenSize.y);
            albumList.scrollListBy(screenSize.y);

            altSongList.scrollListBy(screenSize.y * -1);
            mainList.scrollListBy(screenSize.y * -1);
            albumList.scrollListBy(screenSize.y * -1);

        }
        updateControlColors();
    }

    @Override
    public void shareSong(int index, boolean fav) {
        int position;
        if (index == -1) {
            // With -1 and nothing playing, nothing is shared.
            if (PlayerState.current == null) return;
            position = PlayerState.current.index;
        } else position = index;

        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // The placeholder is appended to the saved message itself, so every later share keeps it.
        if (!settings.shareSongMessage.contains("@songUrl"))
            settings.shareSongMessage += "\n\n@songUrl";
        // "@songUrl" becomes the track link followed by a space.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, settings.shareSongMessage.replace("@songUrl", new StringBuilder().append("https://songs.example/").append(encodeTrackState(position, fav)).append(" ").toString())),
                "Share Link"));
    }

    // listType -2 copies playlistIds, -1 adds the single track index, and any other value selects
    // a source list. currentPlaylist must name an existing playlist, since indexOf returns -1
    // otherwise and get(-1) throws.
    public void addToPlaylist(int listType, boolean fav, int index) {
        if (listType == -2) {
            ArrayList<Integer> in = this.playlistIds;
            int playlist = AppBase.playlistNames.indexOf(this.currentPlaylist);
            for (int j = 0; j < in.size(); j++) {
                int i = in.get(j);
                // Tracks already in the playlist are skipped, so repeated calls add no duplicates.
                if (!AppBase.playlistSongs.get(playlist).contains(Integer.valueOf(i)))
                    AppBase.playlistSongs.get(playlist).add(Integer.valueOf(i));
            }
        } else {
            ArrayList<Integer> in;
            if (listType != -1) {
                if (fav) {
                    // With fav set, 0 means favourites, 1 offline tracks and 2 or more the
                    // playlist at artistAdapter2.indices[listType - 2]. Without it, listType is a
                    // folder position.
                    if (listType == 0) in = this.favouritesAdapter.indices;
                    else if (listType == 1) in = offlineAdapter.indices;
                    else
                        in = AppBase.playlistSongs.get((this.artistAdapter2.indices.get(listType - 2)));
                } else in = AppBase.folders.get(listType).getIndices();


                int playlist = AppBase.playlistNames.indexOf(this.currentPlaylist);
                // index -2 marks every source track as a favourite, -3 clears them all, and any
                // other value appends them to the current playlist.
                if (index == -2) {
                    for (int j = 0; j < in.size(); j++) {
                        AppBase.favourites.set(in.get(j), true);
                    }
                } else if (index == -3) {
                    for (int j = 0; j < in.size(); j++) {
                        AppBase.favourites.set(in.get(j), false);
                    }
                } else {
                    for (int j = 0; j < in.size(); j++) {
                        int i = in.get(j);
                        if (!AppBase.playlistSongs.get(playlist).contains(i))
                            AppBase.playlistSongs.get(playlist).add(i);
                    }
                }
            } else {
                int playlist = AppBase.playlistNames.indexOf(this.currentPlaylist);
                if (AppBase.playlistSongs.get(playlist).contains(index)) {
                    Toast.makeText(self, "Already added to this playlist", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppBase.playlistSongs.get(playlist).add(index);
            }
        }
    }

    @Override
    public void updateProgress(long progress) {
        // The value is divided by 1000, so 90500 sets the bar to 90.
        bassSeek.setProgress((int) (progress / 1000));
    }

    public void showSupportPopup(Activity context) {
        ViewGroup group = context.findViewById(R.id.support_layout);
        LayoutInflater langLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View inflaterLayout = langLayoutInflater.inflate(R.layout.support_activity, group);
        TextView about = inflaterLayout.findViewById(R.id.textView);
        about.setText(Html.fromHtml(getString(R.string.about)));
        TextView t = inflaterLayout.findViewById(R.id.textView2);
        t.setMovementMethod(LinkMovementMethod.getInstance());
        if (activePopup != null) activePopup.dismiss();

        // The popup is built once; later calls reuse its first content view.
        if (overlayPopup == null) {
            overlayPopup = new PopupWindow(context);
            overlayPopup.setContentView(inflaterLayout);
            // For a 1080 by 1920 screen, 1026 by 1728 pixels at offset 27, 192; 2.5 + 95 + 2.5
            // percent centres it horizontally.
            overlayPopup.setWidth((int) (.95 * screenSize.x));
            overlayPopup.setHeight((int) (.90 * screenSize.y));
            overlayPopup.setFocusable(true);
        }
        activePopup = overlayPopup;
        overlayPopup.showAtLocation(inflaterLayout, Gravity.NO_GRAVITY, (int) (.025 * screenSize.x), (int) (.10 * screenSize.y));
    }

    // i selects the mode: 0 off, 1 silent, 2 with tone. Other values change nothing. showNot only
    // controls the toast.
    public void updateNotificationIcon(Activity activity, int i, int viewId, boolean showNot) {
        final String message;
        switch (i) {
            case 0:
                // getDrawable(int) needs API 21, so older devices keep their icon and still get
                // the toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ((Button) shareView.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, this.getDrawable(R.drawable.not_off), null);
                if (!showNot) return;
                message = "Notification Off";
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ((Button) shareView.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getDrawable(R.drawable.not), null);
                if (!showNot) return;
                message = "Notification Shown - Notification Tone Silent";
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ((Button) shareView.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getDrawable(R.drawable.not_active), null);
                if (!showNot) return;
                message = "Notification with Alert Tone Active";
                break;
            default:
                return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void showMenuPopup(Activity activity, View parent) {
        // The popup is created once and reused on every later call.
        if (menuPopup == null) {
            ViewGroup group = activity.findViewById(R.id.popup);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = null;

            if (inflater != null)
                layout = inflater.inflate(R.layout.m, group);
            menuPopup = new PopupWindow(activity);
            menuPopup.setContentView(layout);
            menuPopup.setFocusable(true);
        }
        Objects.requireNonNull(menuPopup.getContentView()).findViewById(R.id.stop).setVisibility(chantFabVisibility);

        // The button row is hidden while either player bar is on screen.
        if (bottomBar.getVisibility() == View.VISIBLE || bottomControls.getVisibility() == View.VISIBLE)
            menuPopup.getContentView().findViewById(R.id.buttons).setVisibility(View.GONE);

        activePopup = menuPopup;
        activePopup.showAsDropDown(parent, 0, -5 * screenWidth);
    }


    public void showPlaylistMenu(View anchor, int listPos, int listType, boolean fav) {
        final android.widget.PopupMenu popup = new android.widget.PopupMenu(self, anchor);
        // Item ids are 0 for create, 1 for favourites and i + 2 for the playlist at position i.
        popup.getMenu().add(0, 0, 0, "Create New Playlist");
        popup.getMenu().add(0, 1, 1, "Favourites");
        for (int i = 0; i < AppBase.playlistNames.size(); i++) {
            popup.getMenu().add(0, i + 2, i + 2, AppBase.playlistNames.get(i));
        }

        popup.setOnMenuItemClickListener(item -> {
            int id = -1;
            // Items are matched by title, so a playlist named "Favourites" or "Create New
            // Playlist" acts as that fixed item. currentPlaylist is set before dispatch because
            // addToPlaylist reads it.
            String on = item.getTitle().toString();
            currentPlaylist = on;
            switch (on) {
                case "Create New Playlist":
                    id = 0;
                    break;
                case "Favourites":
                    id = 1;
                    break;

            }

            switch (id) {
                case 0:
                    createPlaylistDialog(listType, fav, listPos);
                    break;
                case 1:
                    // A non-negative listPos marks one track; otherwise every track of the source
                    // list is marked through index -2.
                    if (listPos >= 0) AppBase.favourites.set(listPos, true);
                    else addToPlaylist(listType, fav, -2);
                    favouritesAdapter = new TrackAdapter(ListType.fav, -1);
                    break;
                default:
                    addToPlaylist(listType, fav, listPos);
                    break;

            }

            artistAdapter2 = new TrackAdapter(ListType.playlist, -1);
            // The list is swapped only while bottomBar2 shows state 1.
            if (bottomBar2.state == 1)
                altSongList.setAdapter(artistAdapter2);
            return false;
        });

        popup.show();
    }

    // Defaults for a fresh install. appShareText and shareSongMessage carry the @appUrl and
    // @songUrl placeholders that are replaced when sharing.
    public static class Settings {
        public int fontSize = 1;
        public int hue = 360;

        public int minAngle = 1;
        public int noisyAction = 0;
        public int brightness = 1;
        public int imageSize = 360;
        public int angleStep = 1;
        public int gridColumns = 5, alpha = 245, backgroundRed = 150, backgroundGreen = 150, backgroundBlue = 160, barHeight = 31;
        public int artMode = 1;
        public int autoPlay = 1;
        public int audioFocusMode = 0;
        public String appUrl = "", artistName = "", appShareText = "Hare Krishna\nFound wonderful Vaishnava Songs App.\n@appUrl\nPlease install this light weight App and share with your friends as well.\nThank you\n\nYours",
                shareSongMessage = "Hare Krishna\nI am listening to @songUrl.", lastSearch = "", alarmUri = "", backupPath = "";

        public float lyricsScale = 0F;
    }
}
