/*
 * Checks with one test that a started launcher holds the sample catalogue's counts: 12 songs, 7
 * folders, 4 categories and 6 lyrics. It also checks two views' visibility and alpha and that the
 * home tabs' grid lists 4 items; the server is stopped once after the class.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import app.config.SongActivity;
import com.mayank.srilaprabhupadavani.R;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import v.aWiFi;

/** The launcher starts, loads the sample catalogue in res/raw and shows it; the splash goes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Runs once after every test of the class, so the content server is stopped before the next
     * test class starts the app again.
     */
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    @Test
    public void startLoadsTheCatalogueAndShowsIt() {
        aWiFi app = Host.start();
        assertEquals(12, SongActivity.songs.size());
        assertEquals(7, SongActivity.folders.size());
        assertEquals(4, SongActivity.categories.size());
        assertEquals(6, SongActivity.lyricsList.size());
        assertEquals(View.VISIBLE, app.findViewById(R.id.h).getVisibility());
        // The alpha is a float, so it is compared with a 0.01 tolerance.
        assertEquals(0f, app.findViewById(R.id.r).getAlpha(), 0.01f);
        GridView albums = app.homeTabs.findViewById(R.id.list);
        assertEquals(4, albums.getAdapter().getCount());
    }
}
