/*
 * Drives the app's main activity through user-like gestures (row taps, tab swipes, back presses,
 * popup menu choices, configuration changes) and checks which adapter, page id, header text and
 * drawer selection each gesture leaves behind. The static helpers tap, swipe, back and menuItem
 * each end with a Host.settle pause, so the asserts read the app only after that wait; LyricsTest
 * imports tap, adapter and menuItem from here. Each test starts its own activity through Host, and
 * the asserts depend on the fixed catalogue's folder and song indices, e.g. the home folder list
 * 1, 2, 3, 6. The content server is stopped once, after the whole class.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.config.BaseActivity;
import app.config.BaseActivity2.ListType;
import app.config.BaseActivity2.SelectableAdapter;
import app.config.SongActivity;
import app.ui.DragGridView;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import v.aWiFi;

/** The drawer menu and folder tree, tabs and listings, filter and sort, back, rotation. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Runs once after every test in the class has finished; no test here stops the server itself,
     * so all of them share it until this point.
     */
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    /** Taps row i of a list as the user does: scrolled into view, then clicked. */
    static void tap(DragGridView list, int i) {
        // Selecting the row first scrolls it into view, so it has a child view to hand to the
        // click below.
        list.setSelection(i);
        Host.settle(200);
        // Child views are indexed from the first visible row, not from the adapter start: with row
        // 7 selected and row 5 first visible, the clicked child is getChildAt(2). Position and id
        // are both passed as i.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        Host.settle(1000);
    }

    /** Swipes the tabs by dx pixels: to the left (dx < 0) opens the next tab. */
    static void swipe(SwipeTabLayout tabs, float dx) {
        // All three events share one down time and event time, and y stays at 300; only x moves.
        // For dx = -500 the finger goes from x 1000 to 500, a leftward swipe that opens the next
        // tab.
        long t = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 300, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1000 + dx, 300, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1000 + dx, 300, 0));
        Host.settle(1000);
    }

    static void back(aWiFi app) {
        // One back press closes only the top layer (see backClosesOneLayerAtATimeWiFiFirst), hence
        // the pause before the next step reads the state.
        app.onBackPressed();
        Host.settle(500);
    }

    static SelectableAdapter adapter(DragGridView list) {
        // Throws ClassCastException if the list currently holds any adapter other than a
        // SelectableAdapter.
        return (SelectableAdapter) list.getAdapter();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Plays a song, then Playing Queue → the full player's menu → Go to Album. */
    static void goToAlbumFromFullPlayer(aWiFi app, int song) {
        // Needs the drawer's row 6 to stay Playing Queue and the full player's menu list to keep
        // Go to Album at row 1; a reordered menu silently taps another action.
        app.playTrack(SongActivity.songs.get(song));
        app.navigator.open();
        tap(app.drawerList, 6); // Playing Queue
        app.findViewById(R.id.menu_full_screen).performClick();
        tap(app.fullScreenList, 1);
    }

    static void menuItem(int button, aWiFi app, String title) {
        app.findViewById(R.id.menu).performClick();
        // The button only creates the PopupMenu; the item is then picked from Robolectric's most
        // recently shown popup.
        app.menuPopup.getContentView().findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item's listener is called directly for each item whose title matches. A title that
        // matches nothing clicks nothing and fails nothing, so a misspelt title shows up only in
        // the later asserts.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        Host.settle(300);
    }

    @Test
    public void eachDrawerLabelDoesItsAction() {
        aWiFi app = Host.start();
        // Search is opened first so that the Library row can be shown to close it.
        app.findViewById(R.id.search).performClick();
        app.navigator.open();
        tap(app.drawerList, 0); // Library
        assertEquals(View.GONE, app.searchPanel.getVisibility());
        tap(app.drawerList, 1); // Video Library
        assertEquals(View.VISIBLE, app.youtubeContainer.getVisibility());
        assertEquals(BaseActivity.youtubePlaylistUrl, app.youtubeWeb.getUrl());
        back(app);
        tap(app.drawerList, 2); // Song Book
        assertEquals(3, app.contentPage.pageId);
        assertSame(app.authorsAdapter, app.mainList.getAdapter());
        assertEquals("Song Book", text(app.albumHeader, R.id.album_name));
        back(app);
        tap(app.drawerList, 4); // Favourites
        assertSame(app.favouritesAdapter, app.mainList.getAdapter());
        assertEquals(4, adapter(app.drawerList).selectedId);
        back(app);
        tap(app.drawerList, 5); // Offline
        assertSame(app.offlineAdapter, app.mainList.getAdapter());
        assertEquals(1, app.contentPage.currentTab);
        back(app);
        tap(app.drawerList, 6); // Playing Queue
        assertEquals(View.VISIBLE, app.fullPlayer.getVisibility());
        assertEquals(ListType.Q, adapter(app.playerList).listType);
        back(app);
        tap(app.drawerList, 7); // Now Playing
        assertEquals(View.VISIBLE, app.fullPlayer.getVisibility());
        back(app);
        tap(app.drawerList, 8); // Stickers
        assertEquals(View.VISIBLE, app.gridView.getVisibility());
        back(app);
        tap(app.drawerList, 9); // Preferences
        assertEquals(View.VISIBLE, app.prefsPanel.getVisibility());
        back(app);
        // Paired by index with rows below: drawer row 3 must open links[0], row 10 links[1], row
        // 11 links[2]. getNextStartedActivity consumes started intents in order, so each tap has
        // to start exactly one.
        String[] links = {"https://amzn.to/2BsTL4h", app.getString(R.string.all_apps_url), "https://apps-site.example//"};
        int[] rows = {3, 10, 11};
        for (int i = 0; i < rows.length; i++) {
            tap(app.drawerList, rows[i]);
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(links[i], sent.getDataString());
        }
    }

    @Test
    public void folderTreeOpensSubFoldersAndAlbums() {
        aWiFi app = Host.start();
        // Home row 2 is folder 3, Sample Talks; tapping a folder that has sub-folders replaces the
        // list with them, 4 and 5, instead of opening an album.
        tap(app.homeList, 2); // Sample Talks in the main list: its sub-folders there
        assertEquals(Arrays.asList(4, 5), adapter(app.homeList).indices);
        assertEquals("Sample Talks", app.titleText.getText().toString());
        back(app);
        assertEquals(Arrays.asList(1, 2, 3, 6), adapter(app.homeList).indices);
        app.findViewById(R.id.drawer_btn).performClick();
        Host.settle(500);
        // The name view in the drawer switches the drawer to the folder list (ListType.artist).
        app.navigator.findViewById(R.id.name).performClick();
        assertEquals(ListType.artist, adapter(app.drawerList).listType);
        tap(app.drawerList, 2); // in the drawer: its sub-folders there, all its songs behind
        assertEquals(Arrays.asList(4, 5), adapter(app.drawerList).indices);
        // Tapped in the drawer, the folder lists its sub-folders there while the main list gets
        // the songs of both sub-albums: Talks Part One's 5, 6 plus Talks Part Two's 7, 8.
        assertEquals(Arrays.asList(5, 6, 7, 8), adapter(app.mainList).indices);
        assertEquals("Sample Talks", text(app.albumHeader, R.id.album_name));
        // Opening the album starts an artwork fetch into a file named from the folder's sequence;
        // the swipes wait until it is written.
        assertTrue(Host.awaitFile(new File(app.getFilesDir(), "arte_" + SongActivity.folders.get(3).sequence)));
        // The tabs follow the home order 1, 2, 3, 6: from Sample Talks (folder 3) a leftward swipe
        // gives Hindi Talks (6), and two rightward swipes go back past Sample Talks to Evening
        // Songs (2).
        swipe(app.contentPage, -500); // the album's tabs are the folders it was tapped among
        assertEquals("Hindi Talks", text(app.albumHeader, R.id.album_name));
        swipe(app.contentPage, 500);
        swipe(app.contentPage, 500);
        assertEquals("Evening Songs", text(app.albumHeader, R.id.album_name));
        assertEquals(Arrays.asList(4, 5), adapter(app.drawerList).indices);
        // Drawer row 1 is folder 5; the songs shown, 7 and 8, are its own, unlike the 5 to 8 union
        // seen for the parent.
        tap(app.drawerList, 1); // Talks Part Two: the album's songs, the drawer closes to its menu
        assertEquals(Arrays.asList(7, 8), adapter(app.mainList).indices);
        assertEquals("Talks Part Two", text(app.albumHeader, R.id.album_name));
        assertTrue(!app.navigator.isOpen());
        assertEquals(ListType.dList, adapter(app.drawerList).listType);
        back(app);
        // After back, home row 0 opens Talks Part One, so the main list now shows sub-folders 4,
        // 5, the level the drawer last reached.
        tap(app.homeList, 0); // the main list followed the drawer
        assertEquals("Talks Part One", text(app.albumHeader, R.id.album_name));
    }

    @Test
    public void tabsAndListingsShowTheirPages() {
        aWiFi app = Host.start();
        app.homeTabs.findViewById(R.id.tab3_).performClick();
        // Tab 3 lists every song of the catalogue, 12 in all, so song rows below are song indices.
        assertEquals(12, app.homeList.getAdapter().getCount());
        // Go to Album opens the song's album among its siblings, from a row and from the full player
        UserDataTest.rowMenu(app.homeList, 5, "Go to Album"); // Sample Talk 1
        assertEquals("Talks Part One", text(app.albumHeader, R.id.album_name));
        // The album opens on Sample Talk 1's folder, Talks Part One with songs 5 and 6, and a
        // leftward swipe reaches its sibling Talks Part Two.
        assertEquals(Arrays.asList(5, 6), adapter(app.mainList).indices);
        swipe(app.contentPage, -500);
        assertEquals("Talks Part Two", text(app.albumHeader, R.id.album_name));
        back(app);
        UserDataTest.rowMenu(app.homeList, 0, "Go to Album"); // Morning Hymn
        swipe(app.contentPage, -500);
        assertEquals("Evening Songs", text(app.albumHeader, R.id.album_name));
        back(app);
        goToAlbumFromFullPlayer(app, 10); // Sample Hindi Talk 2
        assertEquals("Hindi Talks", text(app.albumHeader, R.id.album_name));
        // Song 10 lives in Hindi Talks with songs 9, 10, 11, reached here through the full player
        // rather than a list row.
        assertEquals(Arrays.asList(9, 10, 11), adapter(app.mainList).indices);
        back(app);
        app.homeTabs.findViewById(R.id.tab2_).performClick();
        assertSame(app.playlistsAdapter, app.homeList.getAdapter());
        assertEquals(View.VISIBLE, app.homeTabs.findViewById(R.id.addPlaylist).getVisibility());
        app.homeTabs.findViewById(R.id.tab1_).performClick();
        assertSame(app.artistAdapter, app.homeList.getAdapter());
        // The folder list in tab 1 keeps ListType.artist, the type that gives album rows their row
        // menu.
        assertEquals(ListType.artist, adapter(app.homeList).listType); // the albums keep their row menus
        tap(app.homeList, 3); // Hindi Talks
        assertEquals("Hindi Talks", text(app.albumHeader, R.id.album_name));
        back(app);
        // with Bhajans filtered out, the full player's Go to Album still opens Morning Album, its songs filtered
        menuItem(R.id.filter, app, "Bhajans");
        goToAlbumFromFullPlayer(app, 0); // Morning Hymn
        assertEquals("Morning Album", text(app.albumHeader, R.id.album_name));
        // Morning Album still opens from the player even though the Bhajans filter hides its
        // folder; its song list comes out empty because its songs are filtered too.
        assertEquals(0, app.mainList.getAdapter().getCount());
        back(app);
        // With Bhajans chosen, the home folder list shrinks from 1, 2, 3, 6 to 3, 6.
        assertEquals(Arrays.asList(3, 6), adapter(app.homeList).indices);
        menuItem(R.id.filter, app, "Bhajans");
        app.openListing(0, 3);
        // Page ids step with depth in the Song Book: 3 for its category list, 5 for a category's
        // lyrics entries, 6 for one entry's text.
        tap(app.mainList, 1); // a Song Book category: its lyrics
        assertEquals(5, app.contentPage.pageId);
        assertEquals(SongActivity.categories.get(1).lyricsIndices, adapter(app.mainList).indices);
        tap(app.mainList, 0); // a lyrics entry: its text
        assertEquals(6, app.contentPage.pageId);
        assertEquals(View.VISIBLE, app.contentPage.findViewById(R.id.lyricsHolder).getVisibility());
        // The header takes the name of the entry tapped, the first index of category 1's
        // lyricsIndices.
        assertEquals(SongActivity.lyricsList.get(SongActivity.categories.get(1).lyricsIndices.get(0)).name,
                text(app.albumHeader, R.id.album_name));
        // Player tab 1 shows the volume controls and tab 2 the lyrics holder.
        app.playerTabs.setTabButtons(1);
        assertEquals(View.VISIBLE, app.findViewById(R.id.volumeControls).getVisibility());
        app.playerTabs.setTabButtons(2);
        assertEquals(View.VISIBLE, app.playerTabs.findViewById(R.id.lyricsHolder).getVisibility());
    }

    @Test
    public void filterKeepsChosenCategoriesAndSortReorders() {
        aWiFi app = Host.start();
        menuItem(R.id.sort, app, "Sort by Name");
        // The first Sort by Name orders the folders as 2, 6, 1, 3; the second choice reverses that
        // to 3, 1, 6, 2, so a repeated choice flips the direction.
        assertEquals(Arrays.asList(2, 6, 1, 3), adapter(app.homeList).indices);
        menuItem(R.id.sort, app, "Sort by Name");
        assertEquals(Arrays.asList(3, 1, 6, 2), adapter(app.homeList).indices);
        // groups 7 and 8 as a catalogue gives them: the last category before Offline Only is kept when ticked
        SongActivity.folders.get(2).groupIndex = 7; // Evening Songs
        SongActivity.songs.get(10).sourceCode = 700002; // Sample Hindi Talk 2
        SongActivity.folders.get(6).groupIndex = 8; // Hindi Talks
        SongActivity.songs.get(11).sourceCode = 800003; // Sample Hindi Talk 3
        // Bangoli removes nothing from this catalogue: all four folders and all 12 songs stay.
        menuItem(R.id.filter, app, "Bangoli");
        assertEquals(Arrays.asList(1, 2, 3, 6), adapter(app.homeList).indices);
        assertEquals(12, app.allSongsAdapter.getCount());
        menuItem(R.id.filter, app, "Portuguese Translation");
        // Portuguese Translation drops folder 6, now group 8, and song 11, code 800003, leaving 11
        // songs.
        assertEquals(Arrays.asList(1, 2, 3), adapter(app.homeList).indices);
        assertEquals(11, app.allSongsAdapter.getCount());
        assertTrue(!app.allSongsAdapter.indices.contains(11));
        menuItem(R.id.filter, app, "Bhajans");
        // Bhajans is group 0: every folder left has a non-zero group and every song a non-zero
        // sourceCode / 100000.
        for (int folder : adapter(app.homeList).indices)
            assertTrue(SongActivity.folders.get(folder).groupIndex != 0);
        for (int song : app.allSongsAdapter.indices)
            assertTrue(SongActivity.songs.get(song).sourceCode / 100000 != 0);
        tap(app.homeList, 0); // Evening Songs: its tabs are the albums the filter lists
        // With two albums listed, the tabs wrap: two leftward swipes go Evening Songs, Sample
        // Talks, then back to Evening Songs.
        assertEquals(2, app.contentPage.tabCount);
        swipe(app.contentPage, -500);
        assertEquals("Sample Talks", text(app.albumHeader, R.id.album_name));
        swipe(app.contentPage, -500);
        assertEquals("Evening Songs", text(app.albumHeader, R.id.album_name));
        back(app);
        menuItem(R.id.filter, app, "Offline Only");
        // No song has been downloaded in this test, so Offline Only leaves the song list empty.
        assertEquals(0, app.allSongsAdapter.getCount());
    }

    @Test
    public void aTapAfterSortingOpensTheTappedAlbum() {
        aWiFi app = Host.start();
        // After one Sort by Name the rows are folders 2, 6, 1, 3; a tap must open the folder at
        // that sorted row, not the folder of the unsorted row.
        menuItem(R.id.sort, app, "Sort by Name");
        tap(app.homeList, 0); // Evening Songs
        assertEquals("Evening Songs", text(app.albumHeader, R.id.album_name));
        back(app);
        tap(app.homeList, 3); // Sample Talks: its sub-albums
        // Row 3 is now folder 3, Sample Talks, so its sub-folders 4, 5 come up in place of an
        // album.
        assertEquals(Arrays.asList(4, 5), adapter(app.homeList).indices);
    }

    @Test
    public void backClosesOneLayerAtATimeWiFiFirst() {
        // Layers are stacked as album, bookmark panel, drawer, then the Wi-Fi panel on top; each
        // back below must close exactly the topmost one.
        aWiFi app = Host.start();
        tap(app.homeList, 0);
        app.bookmarkPanel.open();
        app.findViewById(R.id.drawer_btn).performClick();
        app.findViewById(R.id.initWifi).performClick();
        Host.settle(500);
        back(app);
        assertEquals(View.GONE, app.wifiPanel.getVisibility());
        assertTrue(app.bookmarkPanel.isOpen());
        back(app);
        assertTrue(!app.bookmarkPanel.isOpen());
        assertTrue(app.navigator.isOpen());
        back(app);
        assertTrue(!app.navigator.isOpen());
        assertEquals(View.VISIBLE, app.albumHeader.getVisibility());
        back(app);
        assertEquals(View.GONE, app.albumHeader.getVisibility());
        back(app);
        // With no layer left, back finishes the activity.
        assertTrue(app.isFinishing());
    }

    @Test
    public void rotationRebuildsDrawersAndKeepsTheSelection() {
        // The controller is kept so the same activity can be put through configuration changes.
        ActivityController<aWiFi> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        aWiFi app = controller.get();
        app.navigator.open();
        tap(app.drawerList, 5); // Offline, closed again: a rotation keeps the home's drawer row
        // Offline was tapped and then closed with back; after the rotation the drawer selection is
        // the home row, 0, not Offline.
        back(app);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Host.settle(1000);
        assertEquals(0, adapter(app.drawerList).selectedId);
        // The closed album stays closed across the rotation.
        assertEquals(View.GONE, app.albumHeader.getVisibility());
        app.navigator.open();
        tap(app.drawerList, 4); // Favourites
        tap(app.homeList, 2); // Sample Talks
        DragGridView oldDrawer = app.drawerList;
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        Host.settle(1000);
        // The configuration change keeps the same activity object but rebuilds its drawer list,
        // yet the Favourites row (4), the title and the main adapter all carry over.
        assertSame(app, controller.get());
        assertNotSame(oldDrawer, app.drawerList);
        assertEquals(4, adapter(app.drawerList).selectedId);
        assertEquals("Sample Talks", app.titleText.getText().toString());
        assertSame(app.favouritesAdapter, app.mainList.getAdapter());
        back(app);
        app.navigator.open();
        app.navigator.findViewById(R.id.name).performClick();
        tap(app.drawerList, 2); // Sample Talks from the drawer: the album and its sub-albums
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Host.settle(1000);
        // Sample Talks sits at position 2 of the home order 1, 2, 3, 6, so the album's current tab
        // and its song list 5 to 8 must survive the rotation.
        assertEquals(2, app.contentPage.currentTab);
        assertEquals("Sample Talks", text(app.albumHeader, R.id.album_name));
        assertEquals(Arrays.asList(5, 6, 7, 8), adapter(app.mainList).indices);
    }
}
