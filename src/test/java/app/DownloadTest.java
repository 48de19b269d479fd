package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.config.BaseActivity;
import app.config.SongActivity;
import app.config.SongActivity.PendingDownload;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import v.aWiFi;

/** Songs downloaded for offline use and deleted, Download All, the download manager, the background loader. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    static void waitFor(BooleanSupplier done) {
        assertTrue(Host.waitFor(done, 30_000));
        Host.settle(200);
    }

    /** Picks a title from the row's menu button, as a tap would. */
    static void menu(View button, String title) {
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
    }

    static View songMenuButton(aWiFi app, int song) {
        return app.allSongsAdapter.getView(song, null, app.homeList).findViewById(R.id.list_menu);
    }

    static File file(String name) {
        return new File(BaseActivity.filesDir, name);
    }

    static String todaysPicture() {
        return DateFormat.format("MMMM_dd", Calendar.getInstance()).toString() + ".png";
    }

    /** The started app once its background loader is through (the day's picture comes last). */
    static aWiFi start() {
        aWiFi app = Host.start();
        waitFor(() -> file(todaysPicture()).exists() && !app.queueRunning);
        return app;
    }

    @Test
    public void rowMenuDownloadsTheSongAndDeletesIt() {
        aWiFi app = start();
        // song 1 (sourceCode 2); the playing song's row has no download item
        menu(songMenuButton(app, 1), "download");
        waitFor(() -> file("bsrm_2.mp3").length() > 1000 && !app.downloading);
        assertTrue(SongActivity.downloadStack.isEmpty());
        assertEquals(1, (int) app.offlineAdapter.indices.get(0));
        assertFalse(app.progressDialog.isShowing());

        menu(songMenuButton(app, 1), "delete");
        assertFalse(file("bsrm_2.mp3").exists());
        assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.offlineAdapter.getCount());
    }

    @Test
    public void failedDownloadLeavesTheAppAsItWas() {
        aWiFi app = start();
        // the stand-in has no mp3 for song 2 (sourceCode 3)
        menu(songMenuButton(app, 2), "download");
        waitFor(() -> !app.downloading);
        assertFalse(file("bsrm_3.mp3").exists());
        assertTrue(SongActivity.downloadStack.isEmpty());
        assertFalse(app.progressDialog.isShowing());
        assertEquals(View.GONE, app.progressView.getVisibility());
        assertEquals(0, app.offlineAdapter.getCount());
    }

    @Test
    public void downloadAllWarnsOffWifiThenFetchesTheAlbum() {
        aWiFi app = start();
        // Download All on the Offline playlist is caught: nothing to fetch
        app.homeTabs.setTabButtons(1);
        menu(app.playlistsAdapter.getView(1, null, app.homeList).findViewById(R.id.list_menu), "Download All");
        assertEquals("Already Downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(SongActivity.downloadStack.isEmpty());
        app.homeTabs.setTabButtons(0);
        // album row 1 is folder 2: songs 3 (sourceCode 1001) and 4 (1002, not on the stand-in)
        menu(app.artistAdapter.getView(1, null, app.homeList).findViewById(R.id.list_menu), "Download All");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not Connected to WiFi", shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> file("bsrm_1001.mp3").exists() && SongActivity.downloadStack.isEmpty() && !app.downloading && !app.queueRunning);
        assertFalse(file("bsrm_1002.mp3").exists());
        // the first one plays as soon as it comes
        assertEquals(3, PlayerState.currentSong.index);
        assertEquals(1, app.offlineAdapter.getCount());
        // album row 3 is folder 6, three songs: all three come
        menu(app.artistAdapter.getView(3, null, app.homeList).findViewById(R.id.list_menu), "Download All");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> file("bsrm_200003.mp3").exists() && SongActivity.downloadStack.isEmpty() && !app.downloading);
        assertTrue(file("bsrm_200001.mp3").exists() && file("bsrm_200002.mp3").exists());
        // album row 1 again, its first song already offline: the download ends as a finished one does
        menu(app.artistAdapter.getView(1, null, app.homeList).findViewById(R.id.list_menu), "Download All");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> SongActivity.downloadStack.isEmpty() && !app.downloading && !app.queueRunning);
        assertFalse(app.progressDialog.isShowing());
    }

    @Test
    public void managerShowsTheQueueWithTheLiveSizeRemovesAndCancels() throws Exception {
        aWiFi app = start();
        // song 0 is being fetched (2 kB so far); songs 3, 4, 9 wait in the queue, 9 on top
        Files.write(file("bsrm_1.mp3").toPath(), new byte[2048]);
        SongActivity.downloadStack.add(new PendingDownload(0, -10));
        for (int song : new int[] {3, 4, 9}) SongActivity.downloadStack.add(new PendingDownload(song, 3));
        app.findViewById(R.id.updating_resources).performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.download_manager).getVisibility());
        View running = app.downloadAdapter.getView(3, null, app.findViewById(R.id.download_list));
        Host.settle(300);
        assertEquals("2 kB", ((TextView) running.findViewById(R.id.album_details)).getText().toString());
        // the row re-bound to queued song 3 shows its album, not the running one's size
        app.downloadAdapter.getView(2, running, app.findViewById(R.id.download_list));
        Host.settle(300);
        assertEquals("Evening Songs", ((TextView) running.findViewById(R.id.album_details)).getText().toString());

        // row 1 is song 4: its button removes it
        app.downloadAdapter.getView(1, null, app.findViewById(R.id.download_list)).findViewById(R.id.list_menu).performClick();
        assertEquals(3, app.downloadAdapter.getCount());
        // cancel keeps the top one and the running one
        app.findViewById(R.id.cancel_download_manager).performClick();
        assertEquals(2, SongActivity.downloadStack.size());
        assertEquals(-10, SongActivity.downloadStack.get(0).kind);
        assertEquals(9, SongActivity.downloadStack.peek().songIndex);
    }

    @Test
    public void pendingDownloadsComeBackInTheOrderTheyWereSaved() {
        ActivityController<aWiFi> run = Host.launch(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> file(todaysPicture()).exists() && !run.get().queueRunning);
        List<Integer> fetched = new ArrayList<>();
        SongActivity.downloadStack = new Stack<PendingDownload>() {
            @Override
            public synchronized PendingDownload pop() {
                if (peek().kind == 3) fetched.add(peek().songIndex);
                return super.pop();
            }
        };
        // as Download All stacks Sample Talks: Sample Talk 1 (song 5) on top; then the app is closed
        for (int song : new int[] {8, 7, 6, 5}) SongActivity.downloadStack.push(new PendingDownload(song, 3));
        run.pause();
        Host.start();
        waitFor(() -> fetched.size() == 4);
        assertEquals(Arrays.asList(5, 6, 7, 8), fetched);
    }

    @Test
    public void backgroundLoaderFetchesTheAssetsAndTheSavedQueue() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        new File(dir, "toBackup").mkdirs();
        Files.write(new File(dir, "toBackup/playlists").toPath(), new byte[0]);
        Files.write(new File(dir, "toBackup/favourites").toPath(), "0\n".getBytes());
        // a download of song 1 left in the queue by the last run
        Files.write(new File(dir, "downloadQStack").toPath(), "1,3\n".getBytes());
        aWiFi app = Host.start();
        waitFor(() -> file("bsrm_2.mp3").exists() && file(todaysPicture()).exists() && !app.queueRunning);
        for (String name : new String[] {"srila_prabhupada_chanting.mp3", "background_img.jpg", "bg1.jpg",
                "a0_compressed1", "a3_compressed1", "arte_1_comp", "arte_5_comp", "arte_1"})
            assertTrue(name, file(name).length() > 10);
        assertTrue(SongActivity.downloadStack.isEmpty());
        assertEquals(View.GONE, app.progressView.getVisibility());
        assertEquals(1, (int) app.offlineAdapter.indices.get(0));
    }
}
