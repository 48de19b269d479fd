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
import app.config.BaseActivity2.Track;
import app.config.SongActivity;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import v.aWiFi;

/** J9: the search box filters the chosen scope; a result plays or opens; no match says so. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    static void type(aWiFi app, String query) {
        app.searchBox.setText(query);
        Host.settle(300);
    }

    /** The text of result row i as the list shows it. */
    static String row(aWiFi app, int i) {
        View v = app.searchList.getAdapter().getView(i, null, app.searchList);
        return ((TextView) v.findViewById(R.id.title)).getText().toString();
    }

    /** Clicks the first result of the given type and index. */
    static void click(aWiFi app, int type, int index) {
        for (int i = 0; i < app.filteredItems.size(); i++) {
            Track t = app.filteredItems.get(i);
            if (t.type == type && t.index == index) {
                app.searchList.performItemClick(app.searchList.getAdapter().getView(i, null, app.searchList), i, i);
                Host.settle(800);
                return;
            }
        }
        throw new AssertionError("no result " + type + "/" + index);
    }

    static String header(aWiFi app) {
        return ((TextView) app.albumHeader.findViewById(R.id.album_name)).getText().toString();
    }

    /** Ticks a scope of the search settings popup and closes it. */
    static void scope(aWiFi app, int item) {
        app.findViewById(R.id.searchSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1).getSubMenu().getItem(item));
        popup.dismiss();
        Host.settle(300);
    }

    @Test
    public void typingFiltersAndAResultOpensOrPlays() {
        aWiFi app = Host.start();
        app.findViewById(R.id.search).performClick();
        type(app, "talk");
        assertEquals(2, app.searchList.getAdapter().getCount());
        assertEquals("hindi talks", row(app, 0).toLowerCase());
        assertEquals("sample talks", row(app, 1).toLowerCase());
        click(app, 1, 2);
        assertEquals("Sample Talks", header(app));
        assertEquals(View.GONE, app.fullScreenPanel.getVisibility());
        app.onBackPressed();
        Host.settle(500);
        app.bottomBar2.findViewById(R.id.tab3_).performClick();
        app.findViewById(R.id.search).performClick();
        type(app, SongActivity.songs.get(4).fileName);
        click(app, 0, 4);
        assertSame(SongActivity.songs.get(4), PlayerState.currentSong);
        app.findViewById(R.id.search).performClick();
        type(app, "qqqq");
        assertEquals(1, app.searchList.getAdapter().getCount());
        assertEquals("No results found...", row(app, 0));
    }

    @Test
    public void theScopeDecidesWhatIsSearchedAndOpened() {
        aWiFi app = Host.start();
        app.findViewById(R.id.search).performClick();
        scope(app, 2); // All Songs: songs, albums and playlists
        type(app, "hindi talks");
        click(app, 1, 3);
        assertEquals("Hindi Talks", header(app));
        app.findViewById(R.id.search).performClick();
        scope(app, 3); // and All Lyrics
        type(app, SongActivity.lyricsList.get(5).name);
        click(app, 4, 5);
        assertEquals(6, app.contentPage.pageId);
        assertEquals(SongActivity.lyricsList.get(5).name, header(app));
        app.bottomBar2.findViewById(R.id.tab2_).performClick();
        app.findViewById(R.id.addPlaylist).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Road Songs");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        app.findViewById(R.id.search).performClick();
        type(app, "road");
        click(app, 2, 0);
        assertEquals(2, app.contentPage.currentTab);
        assertEquals("Road Songs", header(app));
        app.openListing(0, 3);
        Host.settle(500);
        app.findViewById(R.id.search).performClick();
        scope(app, 0); // Default: on the Song Book page, the lyrics and their authors
        type(app, SongActivity.categories.get(2).name);
        click(app, 3, 2);
        assertEquals(5, app.contentPage.pageId);
        assertSame(SongActivity.categories.get(2).songIndices, app.lyricsAdapter.indices);
    }

    @Test
    public void aBlankQueryKeepsTheResultsAndAnEmptyBoxDropsThem() {
        aWiFi app = Host.start();
        app.findViewById(R.id.search).performClick();
        type(app, "talk");
        type(app, "   ");
        assertEquals(2, app.searchList.getAdapter().getCount());
        app.findViewById(R.id.clearSearch).performClick();
        assertNull(app.searchList.getAdapter());
    }
}
