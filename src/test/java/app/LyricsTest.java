package app;

import static app.DownloadTest.file;
import static app.DownloadTest.menu;
import static app.DownloadTest.songMenuButton;
import static app.DownloadTest.waitFor;
import static app.NavigationTest.adapter;
import static app.NavigationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import v.aWiFi;

/** Lyrics from the stand-in or the cache, the first-run fetch, the update check, Tag Lyrics. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    static String read(String name) {
        try {
            return new String(Files.readAllBytes(file(name).toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Song Book, category row 1, its lyrics row 0 (Morning Hymn, lyrics 0): the text the tab shows. */
    static String openLyrics(aWiFi app) {
        app.openListing(0, 3);
        app.mainList.performItemClick(null, 1, 1);
        app.mainList.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, app.contentPage.findViewById(R.id.lyricsHolder).getVisibility());
        return ((TextView) app.contentPage.findViewById(R.id.lyrics)).getText().toString();
    }

    @Test
    public void lyricsTabShowsTheServerPageThenTheCachedOne() throws Exception {
        aWiFi app = Host.start();
        // the first run fetched every page
        waitFor(() -> file("lyrics_5").exists());
        file("lyrics_0").delete();
        assertTrue(openLyrics(app).contains("Light comes over the quiet hill"));
        assertTrue(read("lyrics_0").contains("Light comes over the quiet hill"));

        Files.write(file("lyrics_0").toPath(), "Words kept on the phone".getBytes());
        app.onBackPressed();
        NavigationTest.menuItem(R.id.filter, app, "Bhajans");
        assertEquals("Words kept on the phone", openLyrics(app).trim());
        // with Bhajans filtered out, the page's Audio lists no song, and the entry keeps its own
        app.findViewById(R.id.audio).performClick();
        assertEquals(0, app.mainList.getAdapter().getCount());
        assertEquals(Arrays.asList(0), SongActivity.lyricsList.get(0).songIndices);
    }

    @Test
    public void standInPageLandsInTheCacheAndAMissingOneLeavesNoFile() throws Exception {
        aWiFi app = Host.start();
        waitFor(() -> file("lyrics_5").exists());
        file("lyrics_2").delete();
        assertTrue(app.loadLyrics(2, false).contains("Garden Song"));
        assertTrue(read("lyrics_2").contains("Garden Song"));
        // the stand-in has no lyrics_6.html
        assertEquals("", app.loadLyrics(6, false));
        assertFalse(file("lyrics_6").exists());
    }

    /** Cached pages and the days they were fetched; last_updates.txt (1 June 2024) lists lyrics 1 and 3. */
    static aWiFi startWithCache(long savedDay) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        new File(dir, "toBackup").mkdirs();
        Files.write(new File(dir, "toBackup/playlists").toPath(), new byte[0]);
        Files.write(new File(dir, "toBackup/favourites").toPath(),
                ("0\n\n" + String.join(",", java.util.Collections.nCopies(6, "" + savedDay)) + "\n").getBytes());
        for (int i = 0; i < 6; i++) Files.write(new File(dir, "lyrics_" + i).toPath(), "cached".getBytes());
        return Host.start();
    }

    @Test
    public void aNewerUpdateListRefetchesTheListedLyrics() throws Exception {
        startWithCache(19000); // 8 January 2022
        waitFor(() -> !read("lyrics_3").equals("cached"));
        waitFor(() -> !read("lyrics_1").equals("cached"));
        assertTrue(read("lyrics_1").contains("Evening Prayer"));
        assertTrue(read("lyrics_3").contains("River Song"));
        for (int i : new int[] {0, 2, 4, 5}) assertEquals("cached", read("lyrics_" + i));
    }

    @Test
    public void anOlderUpdateListRefetchesNothing() throws Exception {
        startWithCache(20000); // 4 October 2024
        Host.settle(3000);
        for (int i = 0; i < 6; i++) assertEquals("cached", read("lyrics_" + i));
    }

    @Test
    public void aRefetchThatFailsKeepsTheCachedLyrics() throws Exception {
        aWiFi app = startWithCache(20000);
        server.ContentServer.stop(); // the network is gone when the listed lyrics 3 is refetched
        app.loadLyrics(3, true);
        assertEquals("cached", read("lyrics_3"));
    }

    @Test
    public void tagLyricsLinksTheSongToTheChosenEntry() {
        aWiFi app = Host.start();
        // song 2 is linked to lyrics 2, Garden Song: the search opens on it
        menu(songMenuButton(app, 2), "Tag Lyrics");
        assertEquals(View.VISIBLE, app.searchPanel.getVisibility());
        assertEquals("Garden Song", app.searchBox.getText().toString());
        assertEquals("Garden Song", app.filteredItems.get(0).title);
        // an author row names no lyrics entry: a tap on it changes nothing
        app.searchBox.setText(SongActivity.categories.get(0).name);
        app.searchList.performItemClick(null, SearchTest.result(app, 3, 0), 0);
        assertEquals(2, SongActivity.songs.get(2).getLyricsIndex());

        app.searchBox.setText("River Song");
        BaseActivity2.SearchItem river = app.filteredItems.get(0);
        assertEquals(3, river.index);
        app.searchList.performItemClick(null, 0, 0);
        assertEquals(3, SongActivity.songs.get(2).getLyricsIndex());
        assertTrue(SongActivity.lyricsList.get(3).songIndices.contains(2));
        assertFalse(SongActivity.lyricsList.get(2).songIndices.contains(2)); // it left Garden Song
        assertEquals(View.GONE, app.searchPanel.getVisibility());
        menu(songMenuButton(app, 2), "Tag Lyrics");
        app.searchList.performItemClick(null, 0, 0); // River Song again: listed once
        assertEquals(Arrays.asList(3, 2), SongActivity.lyricsList.get(3).songIndices);

        // Evening Songs → River Song: the queue is 3, 4; the full player's Audio lists River Song's lyrics
        app.homeTabs.findViewById(R.id.tab1_).performClick();
        tap(app.homeList, 1);
        tap(app.mainList, 0);
        app.navigator.open();
        tap(app.drawerList, 7); // Now Playing
        app.playerTabs.setTabButtons(2);
        app.findViewById(R.id.audio).performClick();
        assertEquals(Arrays.asList(3, 2), adapter(app.playerList).indices);
        tap(app.playerList, 1);
        assertEquals(2, PlayerState.currentSong.index);
    }
}
