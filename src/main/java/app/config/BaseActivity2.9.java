package app.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import com.mayank.srilaprabhupadavani.R;

import app.receiver.Alarm;
import app.receiver.PlayerState;
import app.sQuote;
import app.ui.CustomWebView;
import app.ui.DragGridView;
import app.ui.DraggableFrame;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends SongActivity implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {

    public static final String[] languageNames = {"", "Eng", "Hindi", "Bangoli", "Tamil", "Telugu", "Chinese", "Japanese", "Portuguese"};
    // Order matters: the filter menu uses each position as item id and as index into filterBits.
    public static final String[] categoryNames = {"Bhajans", "English", "Hindi", "Bangoli", "Tamil Translation", "Telugu Translation", "Chinese Translation", "Japanese Translation", "Portuguese Translation", "Offline Only"};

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

    public static Settings settings = new Settings();
    public static boolean pageLoaded = false;
    public static SelectableAdapter bookAdapter, offlineAdapter, artsAdapter;
    public static ArrayList<String> pendingNames = new ArrayList<>();
    public static String shareUrl = "";
    public static int lastPosition = 0;
    public static class ViewHolder {
        public ImageView icon;
        public TextView titleText, albumText, authorText, dateText, artistText, albumView;
        public ImageButton playButton, moreButton, menuButton;
    }
    public static class Track {
        public String title;
        public int type;
        public int index;

        public Track(String title, int id, int count, int position) {
            this.title = title;
            type = id;
            index = position;
        }
    }
    public View queueView, clipPanel, shareView, aboutView;
    public View fullScreenPanel, albumHeader, bottomBar;
    public boolean invertColors = false, downloading = false;
    public SeekBar speedSeekBar, balanceSeek;
    public SeekBar bufferSeekBar;
    public InputMethodManager inputManager;
    public EditText searchBox;
    public SwipeTabLayout bottomBar2, contentPage, contentPage2, audioTabs;
    public SwipeDrawer navigator, bookmarkPanel;
    public DragGridView mainList, albumList, drawerList, altSongList, fullScreenList, backgroundList;
    public CustomWebView webView, notesWeb, libraryWeb;
    public DraggableFrame webContainer;
    public ImageButton playButton;
    public float dragX;
    public PlayerState player;
    public SelectableAdapter alternateAdapter, bookmarkAdapter, artistAdapter;

    public enum ListType {dList, dMaharaja, fullScreenMenu, playlist,
        artist, authors, lyrics, plAudios, mAudio, Q, fav,
        offline, allSongs, ls, downloadManager, arts, storage,
        bookmark, clip, vedabase}
    public SelectableAdapter lyricsAdapter, localSongsAdapter, downloadAdapter, clipAdapter;
    public int[] buttonIds;
    public long lastTime;
    public Runnable hideTask = new InitRunnable(this);

    public PopupWindow activePopup = null;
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
                drawerList.setOnItemClickListener(artistClickListener);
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
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject: "+ Globals.storagePath +" feedback");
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
            togglePlayPause();

        } else if (buttonId == R.id.stopChantWithSP) {
            stopPlayback();

        } else if (buttonId == R.id.chantWithSPFAB) {
            showChantController();

        } else if (buttonId == R.id.quickBall) {
            float y = currentView.getY(), x = currentView.getX(), dX=0f, dY=0f;
            // The ball moves 8 units of Globals.screenWidth away from the nearer side edge.
            // Vertically it moves 8 units away from the bottom or top band, and otherwise keeps
            // its height.
            if (x < Globals.screenSize.x / 2f)
                dX = Globals.screenWidth * 8;
            else
                dX = Globals.screenWidth * -8;

            if (y>(Globals.screenSize.y-(Globals.screenWidth*20))) // bottom
                dY = Globals.screenWidth * -8;
            else if (y<(Globals.screenWidth * 18))  // top
                dY = Globals.screenWidth * 8;

            // aboutView is placed 4.3 units up and left of the ball. It is snapped at zero
            // duration to 10% size, transparent and turned -180°, then grows and turns back over
            // 200 ms while moving with the ball.
            aboutView.setX(x - (Globals.screenWidth * 4.3f)); aboutView.setY(y - (Globals.screenWidth * 4.3f));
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
                                    folders.get(lhs).name.compareToIgnoreCase(folders.get(rhs).name) * val;
                        });
                        break;

                    case 1:
                        pl.enabledFlags[1] ^= true;
                        Collections.sort(pl.indices, (Comparator<Integer>) (lhs, rhs) -> {
                            int val = pl.enabledFlags[1] ? -1 : 1;
                            return (pl.listType == ListType.playlist) ?
                                    (playlistSongs.get(lhs).size() - playlistSongs.get(rhs).size()) * val :
                                    (folders.get(lhs).count() - folders.get(rhs).count()) * val;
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
                            return folders.get(songs.get(lhs).folderIndex).name.compareToIgnoreCase(folders.get(songs.get(rhs).folderIndex).name) * val;
                        });
                        break;

                    case 4:
                        // Place shares enabledFlags[1] with Song Count; Date has enabledFlags[2]
                        // to itself.
                        pl.enabledFlags[1] ^= true;
                        Collections.sort(pl.indices, (Comparator<Integer>) (lhs, rhs) -> {
                            String t1, t2;
                            t1 = partNames[songs.get(lhs).placeIndex];
                            t2 = partNames[songs.get(rhs).placeIndex];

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
                    if (clipPanel.getVisibility() != View.VISIBLE) {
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
                restartOrPrevious();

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
                    if (PlayerState.queue.currentIndex() > -1) {
                        albumList.setAdapter(localSongsAdapter = new SelectableAdapter(ListType.ls, PlayerState.queue.currentIndex()));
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
                o.setOnMenuItemClickListener(new NoisyActionListener(currentView));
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
                                // entries are file names under Globals.filesDir and are stored as
                                // file URIs.
                                settings.lastSearch = (index==0 || index==1) ? pendingNames.get(index) :
                                        Uri.fromFile(new File(Globals.filesDir, pendingNames.get(index))).toString();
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
                    playButton.setVisibility(View.VISIBLE);
                    float dX=0f, dY=0f;
                    float x = playButton.getX(), y = playButton.getY();

                    // On show, the button snaps to half a unit from the left edge or 7 units from
                    // the right, whichever side it is on. Vertically it is kept between 10 units
                    // from the top and 12 from the bottom.
                    if (x < Globals.screenSize.x / 2f)
                        dX = (float) Globals.screenWidth / 2;
                    else
                        dX = Globals.screenSize.x - Globals.screenWidth * 7;

                    if (y>(Globals.screenSize.y-(Globals.screenWidth * 12)))     // bottom
                        dY = Globals.screenSize.y - (Globals.screenWidth * 12);
                    else if (y < (Globals.screenWidth * 10))    // top
                        dY = Globals.screenWidth * 10;
                    else
                        dY = y;

                    // The targets become offsets because translationXBy/YBy move relative to the
                    // current place.
                    dX = dX - x; dY = dY - y;

                    playButton.animate().translationXBy(dX).translationYBy(dY).setDuration(200).start();
                    hideQuickBall(playButton);
                } else
                    playButton.setVisibility(View.GONE);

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
                        if (settings.autoPlay != 1 && player.isStreaming() || !f.exists())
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
                    cParams.topMargin = webContainer.savedTopMargin == 0 ? Globals.screenWidth * 25 : webContainer.savedTopMargin;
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
                    ((ImageButton) findViewById(R.id.fab_notes)).setImageURI(Uri.fromFile(new File(Globals.filesDir, "a1_compressed1")));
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
                    ((DragGridView) findViewById(R.id.rd_list)).setOnItemClickListener(queueClickListener);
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
                    ((DragGridView) findViewById(R.id.rd_list)).setOnItemClickListener(songClipClickListener);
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

    // The blurred background is refreshed only while the bottom bar is hidden.
    public Runnable showListTask = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.VISIBLE);
            if (bottomBar.getVisibility() != View.VISIBLE)
                blurredBackground.refresh();
        }
    };

    public int pendingIndex = 0;
    // Runs 300 ms after a 100 ms fade-out and brings shareView back over 800 ms.
    public Runnable fadeInTask = new Runnable() {
        @Override
        public void run() {
            shareView.animate().alpha(1f).setDuration(800);
        }
    };

}
