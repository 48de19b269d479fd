/*
 * Exercises the search panel of the main activity: typing into the box, choosing a scope from the
 * settings popup, and acting on results by click or by the row menu. The helpers read results
 * straight from the activity's filteredItems, where each SearchItem carries a type and an index.
 * They locate a row by matching those two values instead of trusting list order. After each input
 * Host.settle lets posted work run so filtering and page changes finish before the asserts.
 * Outcomes are judged by the opened page's header, the player queue, the current song and the
 * content page fields.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.config.BaseActivity2.SearchItem;
import app.config.SongActivity;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import v.aWiFi;

/** The search box filters the chosen scope; a result plays or opens; no match says so. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    static void type(aWiFi app, String query) {
        // Setting the text starts the filtering; the 300 ms settle lets the work it posts run.
        app.searchBox.setText(query);
        Host.settle(300);
    }

    /** The text of result row i as the list shows it. */
    static String row(aWiFi app, int i) {
        // A fresh row view is built from the adapter, so rows that are not laid out on screen can
        // still be read.
        View v = app.searchList.getAdapter().getView(i, null, app.searchList);
        return ((TextView) v.findViewById(R.id.title)).getText().toString();
    }

    /** The row of the first result of the given type and index. */
    static int result(aWiFi app, int type, int index) {
        // Scans in list order, so the first match wins; a missing key ends the test with an
        // AssertionError naming type/index.
        for (int i = 0; i < app.filteredItems.size(); i++) {
            SearchItem t = app.filteredItems.get(i);
            if (t.type == type && t.index == index) return i;
        }
        throw new AssertionError("no result " + type + "/" + index);
    }

    /** Clicks the first result of the given type and index. */
    static void click(aWiFi app, int type, int index) {
        int i = result(app, type, index);
        // Passes the row view, its position and the position again as the id to the list's item
        // click listener; 800 ms lets the page open or playback start.
        app.searchList.performItemClick(app.searchList.getAdapter().getView(i, null, app.searchList), i, i);
        Host.settle(800);
    }

    /** Picks a title from the row menu of the first result of the given type and index. */
    static void resultMenu(aWiFi app, int type, int index, String title) {
        int i = result(app, type, index);
        // Taps the row's own menu button, then chooses the entry by its title.
        app.searchList.getAdapter().getView(i, null, app.searchList).findViewById(R.id.list_menu).performClick();
        UserDataTest.menu(title);
    }

    static String header(aWiFi app) {
        return ((TextView) app.albumHeader.findViewById(R.id.album_name)).getText().toString();
    }

    /** Ticks a scope of the search settings popup and closes it. */
    static void scope(aWiFi app, int item) {
        app.findViewById(R.id.searchSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of the popup holds the scope submenu; its listener is called directly with the
        // chosen submenu item, and the popup is dismissed afterwards.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1).getSubMenu().getItem(item));
        popup.dismiss();
        Host.settle(300);
    }

    @Test
    public void typingFiltersAndAResultOpensOrPlays() {
        aWiFi app = Host.start();
        app.findViewById(R.id.search).performClick();
        type(app, "talk");
        // The rows are compared in lower case because the matched part of a name is shown
        // upper-cased, as "Evening MIX (2)" below shows.
        assertEquals(2, app.searchList.getAdapter().getCount());
        assertEquals("hindi talks", row(app, 0).toLowerCase());
        assertEquals("sample talks", row(app, 1).toLowerCase());
        // The queue is emptied first so that exactly what the menu added can be compared.
        app.player.queue.clear();
        resultMenu(app, 1, 3, "Add to Queue"); // Hindi Talks, the first row: its own three talks
        assertEquals(Arrays.asList(9, 10, 11), app.player.queue);
        // Type 1 index 2 opens that album's page, and the search panel is hidden.
        click(app, 1, 2);
        assertEquals("Sample Talks", header(app));
        assertEquals(View.GONE, app.searchPanel.getVisibility());
        app.onBackPressed();
        Host.settle(500);
        app.homeTabs.findViewById(R.id.tab3_).performClick();
        app.findViewById(R.id.search).performClick();
        type(app, "river");
        resultMenu(app, 0, 3, "Play"); // the catalogue's River Song, not the row's highlighted copy
        assertSame(SongActivity.songs.get(3), PlayerState.currentSong);
        assertEquals("River Song", ((TextView) app.findViewById(R.id.title1)).getText().toString());
        // A song is also found by its file name, and clicking it plays it.
        type(app, SongActivity.songs.get(4).fileName);
        click(app, 0, 4);
        assertSame(SongActivity.songs.get(4), PlayerState.currentSong);
        app.findViewById(R.id.search).performClick();
        type(app, "qqqq");
        // With no match the adapter holds a single placeholder row.
        assertEquals(1, app.searchList.getAdapter().getCount());
        assertEquals("No results found...", row(app, 0));
        app.onBackPressed();
        // A playlist whose name has parentheses gets home row 3, so the search below can find it.
        UserDataTest.createPlaylist(app, "Evening Mix (2)");
        UserDataTest.rowMenu(app.homeList, 3, "Add to Playlist");
        UserDataTest.menu("Evening Mix (2)");
        app.homeTabs.findViewById(R.id.tab2_).performClick();
        app.findViewById(R.id.search).performClick();
        type(app, "mix ("); // highlighted as typed, not read as a pattern
        assertEquals("Evening MIX (2)", row(app, 0));
        app.player.queue.clear();
        resultMenu(app, 2, 0, "Add to Queue"); // the playlist, not Favourites
        // Only song 3 was added to that playlist, so only it is queued.
        assertEquals(Arrays.asList(3), app.player.queue);
    }

    @Test
    public void theScopeDecidesWhatIsSearchedAndOpened() {
        aWiFi app = Host.start();
        app.findViewById(R.id.search).performClick();
        scope(app, 2); // All Songs: songs, albums and playlists
        type(app, "hindi talks");
        // Type 1 index 3 opens the album, whose header carries its name.
        click(app, 1, 3);
        assertEquals("Hindi Talks", header(app));
        app.findViewById(R.id.search).performClick();
        scope(app, 3); // and All Lyrics
        type(app, SongActivity.lyricsList.get(5).name);
        // Type 4 index 5 opens content page 6 headed by that lyric's name.
        click(app, 4, 5);
        assertEquals(6, app.contentPage.pageId);
        assertEquals(SongActivity.lyricsList.get(5).name, header(app));
        app.homeTabs.findViewById(R.id.tab2_).performClick();
        // The new playlist is named through the dialog's text field and confirmed with the
        // positive button.
        app.findViewById(R.id.addPlaylist).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Road Songs");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        app.findViewById(R.id.search).performClick();
        type(app, "road");
        // Type 2 index 0 is the new playlist; opening it moves the content page to tab 2.
        click(app, 2, 0);
        assertEquals(2, app.contentPage.currentTab);
        assertEquals("Road Songs", header(app));
        app.openListing(0, 3);
        Host.settle(500);
        app.findViewById(R.id.search).performClick();
        scope(app, 0); // Default: on the Song Book page, the lyrics and their authors
        type(app, SongActivity.categories.get(2).name);
        // Type 3 index 2 opens page 5, and the lyrics adapter holds that category's own index
        // list, the same object and not a copy.
        click(app, 3, 2);
        assertEquals(5, app.contentPage.pageId);
        assertSame(SongActivity.categories.get(2).lyricsIndices, app.lyricsAdapter.indices);
    }

    @Test
    public void aBlankQueryKeepsTheResultsAndAnEmptyBoxDropsThem() {
        aWiFi app = Host.start();
        app.findViewById(R.id.search).performClick();
        type(app, "talk");
        // A query of only spaces leaves the previous two results in place.
        type(app, "   ");
        assertEquals(2, app.searchList.getAdapter().getCount());
        app.findViewById(R.id.clearSearch).performClick();
        // Clearing the box removes the adapter altogether.
        assertNull(app.searchList.getAdapter());
    }
}
