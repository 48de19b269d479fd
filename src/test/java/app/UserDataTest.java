/*
 * Exercises the user's data through the launcher activity. Helpers click popup items by title,
 * open row menus on grids, name new playlists in the create dialog, play a song from a given
 * second, and restart by pausing the player and destroying the activity and service before Host
 * starts the app again. The tests change playlists, favourites, volumes, position, bookmarks,
 * clips, settings and play modes and expect them back after a restart. They follow shared song
 * links and .vpl playlist files through ACTION_VIEW intents, and they check favourites, playlists
 * and the queue through row menus, dragging and removal.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import app.config.BaseActivity;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import v.aWiFi;

/** The user's data, song links, playlist files, favourites, playlists and queue. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    /**
     * The launcher intent, also passed to restart so the app comes back as if opened from the home
     * screen.
     */
    static Intent main() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Clicks the item of that title in the menu shown last. */
    static void menu(String title) {
        // Reads the most recent popup and calls its click listener directly; if no item has the
        // title, the test fails.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++)
            if (items.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
                Host.settle(200);
                return;
            }
        fail("no menu item " + title);
    }

    /** Opens the row menu of the list's row at pos and clicks the item of that title. */
    static void rowMenu(GridView list, int pos, String title) {
        // Builds the row with a null convertView and clicks its list_menu button, which shows the
        // popup that menu then reads.
        list.getAdapter().getView(pos, null, list).findViewById(R.id.list_menu).performClick();
        menu(title);
    }

    /** The add-playlist button, then the name typed into its dialog and Create. */
    static void createPlaylist(aWiFi app, String name) {
        app.findViewById(R.id.addPlaylist).performClick();
        nameNewPlaylist(name);
    }

    /** Types the name into the Create New Playlist dialog and presses Create. */
    static void nameNewPlaylist(String name) {
        // The dialog's custom view is cast straight to an EditText, and Create is the dialog's
        // positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(200);
    }

    /** Plays the song and moves it to that second. */
    static void play(aWiFi app, int song, int second) {
        app.playTrack(SongActivity.songs.get(song));
        Host.settle(500);
        // seekTo takes milliseconds, so second 75 becomes 75000, the start position that restart
        // expects to find again.
        PlayerState.mediaPlayer.seekTo(second * 1000);
        Host.settle(100);
    }

    /** Ends the app as its process ends (the player stops with it) and starts it again. */
    static aWiFi restart(ActivityController<aWiFi> controller, Intent intent) {
        // The player is paused and the looper is settled for 1500 ms. Then the activity is paused,
        // stopped and destroyed and Host's service is destroyed, so Host.start begins from
        // whatever the app kept.
        PlayerState.mediaPlayer.pause();
        Host.settle(1500);
        controller.pause().stop().destroy();
        Host.service.destroy();
        return Host.start(intent);
    }

    @Test
    public void restartRestoresWhatTheUserMade() {
        ActivityController<aWiFi> controller = Host.launch(main());
        aWiFi app = controller.get();
        createPlaylist(app, "Kirtans");
        // On tab 2 a row's position is the song index, so row 3 adds song 3, which the playlist
        // holds after the restart.
        app.homeTabs.setTabButtons(2);
        rowMenu(app.homeList, 3, "Add to Playlist");
        menu("Kirtans");
        app.findViewById(R.id.like_).performClick();
        SongActivity.volumes.set(2, 40);
        // Besides per-song slots, volumes has one slot past the last song: index songs.size(),
        // read back below as index 12.
        SongActivity.volumes.set(SongActivity.songs.size(), 55);
        play(app, 4, 75);
        // A bookmark is a title and an encoded track reference joined by $b. After the restart,
        // parseReference gives song 4 and second 75, the position set by play.
        SongActivity.bookmarks.add("Talk$b" + BaseActivity2.encodeTrackState(4, true) + "$bt");
        // The clip joins its title and a pack path built from 70 and 80; after the restart,
        // parseReference yields song 4, 70 and 80.
        SongActivity.clips.add("Intro$b" + BaseActivity.buildPackPath(70, 80));
        BaseActivity2.Settings s = BaseActivity2.settings;
        s.quoteMinutes = 420;
        s.backgroundBlue = 10;
        s.backgroundGreen = 20;
        s.noisyAction = 1;
        s.categoryFilter = 15;
        s.showQuickBall = 0;
        s.audioFocusMode = 1;
        s.shakeAction = 2;
        s.shareSongMessage = "Listen to @songUrl now";
        app.player.repeatMode = 2;
        app.player.shuffle = true;
        aWiFi again = restart(controller, main());
        assertEquals(Arrays.asList("Kirtans"), SongActivity.playlistNames);
        assertEquals(Arrays.asList(3), SongActivity.playlistSongs.get(0));
        assertTrue(SongActivity.favourites.get(0));
        assertEquals(Arrays.asList(40, 55), Arrays.asList(SongActivity.volumes.get(2), SongActivity.volumes.get(12)));
        assertEquals(4, PlayerState.currentSong.index);
        assertEquals(75000, PlayerState.mediaPlayer.startPosition);
        // $ is a regex anchor, so the separator is escaped; element 1 is the reference after the
        // title.
        int[] mark = again.parseReference(SongActivity.bookmarks.get(0).split("\\$b")[1]);
        assertEquals(4, mark[0]);
        assertEquals(75, mark[1]);
        int[] clip = again.parseReference(SongActivity.clips.get(0).split("\\$b")[1]);
        assertEquals(Arrays.asList(4, 70, 80), Arrays.asList(clip[0], clip[1], clip[2]));
        s = BaseActivity2.settings;
        assertEquals(Arrays.asList(420, 10, 20, 1, 15, 0, 1, 2), Arrays.asList(s.quoteMinutes, s.backgroundBlue,
                s.backgroundGreen, s.noisyAction, s.categoryFilter, s.showQuickBall, s.audioFocusMode, s.shakeAction));
        assertEquals("Listen to @songUrl now", s.shareSongMessage);
        assertEquals(2, again.player.repeatMode);
        assertTrue(again.player.shuffle);
    }

    /** The text a chooser started last carries, and the chooser's inner intent. */
    static Intent shared(aWiFi app) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void sharedSongLinkPlaysThatSongFromThatSecond() {
        ActivityController<aWiFi> controller = Host.launch(main());
        aWiFi app = controller.get();
        play(app, 4, 75);
        app.shareSong(-1, true);
        String text = shared(app).getStringExtra(Intent.EXTRA_TEXT);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(text.replaceAll("(?s).*(https://\\S+).*", "$1")));
        // Android hands the link to the launcher activity, by its manifest's intent filter.
        assertEquals(aWiFi.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Another song plays first, so the link has to switch back to song 4 and seek to 75 s.
        play(app, 0, 10);
        controller.newIntent(link);
        Host.settle(500);
        assertEquals(4, PlayerState.currentSong.index);
        assertEquals(75, PlayerState.mediaPlayer.getCurrentPosition() / 1000);
        assertTrue(PlayerState.mediaPlayer.isPlaying());

        // Starting with the link as the launch intent plays song 4 again; because playback runs on
        // after the seek, the position is checked as 75 s or later.
        restart(controller, link);
        assertEquals(4, PlayerState.currentSong.index);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        assertTrue(PlayerState.mediaPlayer.getCurrentPosition() / 1000 >= 75);
    }

    @Test
    public void playlistFileJoinsTheChosenOrANewPlaylist() throws IOException {
        ActivityController<aWiFi> controller = Host.launch(main());
        aWiFi app = controller.get();
        File vpl = new File(app.getCacheDir(), "Evening.vpl");
        // A playlist file is the bsrm header followed by comma-terminated encoded tracks, here
        // songs 3 and 9.
        write(vpl, "bsrm," + BaseActivity2.encodeTrackState(3, false) + "," + BaseActivity2.encodeTrackState(9, false) + ",");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(vpl));
        assertEquals(aWiFi.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        controller.newIntent(open);
        // Opening the file shows a menu whose Create New Playlist item leads to the naming dialog.
        menu("Create New Playlist");
        nameNewPlaylist("Evening");
        assertEquals(Arrays.asList(3, 9), SongActivity.playlistSongs.get(SongActivity.playlistNames.indexOf("Evening")));

        // the same file shared as a content: URI, into the chosen playlist (no song twice), then Favourites
        SongActivity.playlistSongs.get(0).remove(1);
        Intent content = new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + app.authority + "/Evening.vpl"));
        controller.newIntent(content);
        menu("Evening");
        assertEquals(Arrays.asList(3, 9), SongActivity.playlistSongs.get(0));
        controller.newIntent(content);
        menu("Favourites");
        assertEquals(Arrays.asList(3, 9), app.favouritesAdapter.indices);

        // a file without the header is not a playlist
        File bad = new File(app.getCacheDir(), "notes.vpl");
        // Without the bsrm header the app shows the message, no playlist is added, and Evening
        // stays the only one.
        write(bad, "d/b/?,");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Not a Vaishnava Song Playlist"));
        assertEquals(1, SongActivity.playlistNames.size());
    }

    static List<Integer> favourites() {
        List<Integer> marked = new ArrayList<>();
        // Collects, in ascending order, the indices whose favourites flag is set.
        for (int i = 0; i < SongActivity.favourites.size(); i++) if (SongActivity.favourites.get(i)) marked.add(i);
        return marked;
    }

    @Test
    public void favouritesFollowTheHeartsAndTheAlbumMenu() {
        aWiFi app = Host.start();
        // album row 2 is Sample Talks: songs 5 to 8 of its two sub-folders
        rowMenu(app.homeList, 2, "Add to Favourites");
        assertEquals(Arrays.asList(5, 6, 7, 8), favourites());
        rowMenu(app.homeList, 2, "Remove from Favourites");
        assertEquals(Arrays.asList(), favourites());
        app.findViewById(R.id.like_).performClick();
        assertEquals(Arrays.asList(0), app.favouritesAdapter.indices);
        app.homeTabs.setTabButtons(2);
        // On the songs tab row 0 is song 0, and its heart removes the favourite that like_ added.
        app.homeList.getAdapter().getView(0, null, app.homeList).findViewById(R.id.like).performClick();
        assertEquals(Arrays.asList(), favourites());
        // its queue, play, shuffle and download items take the album's four talks too
        app.homeTabs.setTabButtons(0);
        List<Integer> talks = Arrays.asList(5, 6, 7, 8);
        // Cleared first so that afterwards the queue holds just the album's talks.
        app.player.queue.clear();
        rowMenu(app.homeList, 2, "Add to Queue");
        assertEquals(talks, app.player.queue);
        rowMenu(app.homeList, 2, "Play");
        assertEquals(5, PlayerState.currentSong.index);
        assertEquals(talks, app.player.queue);
        rowMenu(app.homeList, 2, "Shuffle All");
        // Shuffle may start any of the four talks, so the test only checks that the current song
        // is one of them.
        assertTrue(app.player.shuffle && talks.contains(PlayerState.currentSong.index));
        assertEquals(talks, app.player.queue);
        rowMenu(app.homeList, 2, "Download All");
        // Confirms the download dialog. It then waits up to 30 s for song 5's file, named from its
        // source code, for the download stack to empty, and for the queue runner to stop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File first = new File(BaseActivity.filesDir, "bsrm_" + SongActivity.songs.get(5).sourceCode + ".mp3");
        assertTrue(Host.waitFor(() -> first.exists() && SongActivity.downloadStack.isEmpty() && !app.queueRunning, 30_000));
    }

    @Test
    public void playlistsAreMadeFilledOrderedPlayedSharedAndRemoved() throws IOException {
        ActivityController<aWiFi> controller = Host.launch(main());
        aWiFi app = controller.get();
        createPlaylist(app, "Favourites");
        // Favourites is refused with the Reserved Names message, so the list holds only Kirtans
        // afterwards.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Reserved Names"));
        createPlaylist(app, "Kirtans");
        assertEquals(Arrays.asList("Kirtans"), SongActivity.playlistNames);
        rowMenu(app.homeList, 1, "Add to Playlist"); // the album Evening Songs: songs 3, 4
        menu("Kirtans");
        app.homeTabs.setTabButtons(2);
        rowMenu(app.homeList, 0, "Add to Playlist");
        menu("Kirtans");
        List<Integer> kirtans = SongActivity.playlistSongs.get(0);
        // The album's songs come first in order, and the song added from row 0 of the songs tab
        // follows them.
        assertEquals(Arrays.asList(3, 4, 0), kirtans);

        // its row on the playlists tab, after Favourites and Offline
        app.homeTabs.setTabButtons(1);
        rowMenu(app.homeList, 2, "Play");
        // Play starts the playlist's first song, 3, and puts the whole playlist in the queue.
        assertEquals(3, PlayerState.currentSong.index);
        assertEquals(kirtans, app.player.queue);
        rowMenu(app.homeList, 2, "*Share Playlist");
        Host.settle(500);
        Uri uri = shared(app).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + app.authority + "/Kirtans.vpl", uri.toString());
        // Reading the shared file back through the content resolver must give the playlist's ids
        // in the same order.
        assertEquals(kirtans, app.readPlaylistIds(new InputStreamReader(app.getContentResolver().openInputStream(uri))));

        // its listing: the first song dragged last, then the second removed; the saved file follows
        app.openListing(2, 2);
        Host.settle(500);
        // drag(0, 2) moves the first entry to the end, so [3, 4, 0] becomes [4, 0, 3]; removing
        // row 1 then drops song 0.
        app.mainList.dragListener.drag(0, 2);
        assertEquals(Arrays.asList(4, 0, 3), SongActivity.playlistSongs.get(0));
        rowMenu(app.mainList, 1, "Remove from Playlist");
        assertEquals(Arrays.asList(4, 3), SongActivity.playlistSongs.get(0));
        // The saved file toBackup/Kirtans is read while the activity is paused and must hold [4,
        // 3]; resume brings the screen back for the next menu.
        controller.pause();
        File saved = new File(app.getFilesDir(), "toBackup/Kirtans");
        assertEquals(Arrays.asList(4, 3), app.readPlaylistIds(new InputStreamReader(new FileInputStream(saved))));
        controller.resume();

        rowMenu(app.homeList, 2, "Remove Playlist");
        assertEquals(Arrays.asList(), SongActivity.playlistNames);
        // Removing the playlist also deletes its saved file.
        assertFalse(saved.exists());
    }

    @Test
    public void queueTakesAddedAndNextSongsLosesRemovedOnesAndKeepsANewOrder() {
        aWiFi app = Host.start();
        rowMenu(app.homeList, 1, "Add to Queue"); // the album Evening Songs: songs 3, 4
        app.homeTabs.setTabButtons(2);
        rowMenu(app.homeList, 3, "Play");
        rowMenu(app.homeList, 9, "Play Next");
        rowMenu(app.homeList, 5, "Add to Queue");
        // The queue begins as [3, 4] from the album. Playing song 3 leaves it in place, Play Next
        // puts 9 after it, giving [3, 9, 4], and Add to Queue appends 5.
        assertEquals(Arrays.asList(3, 9, 4, 5), app.player.queue);

        // the queue in the full player, scrolled to its last row, which is removed (the list follows);
        // with Bhajans filtered out (songs 3 and 4), the list and the queue stay whole
        NavigationTest.menuItem(R.id.filter, app, "Bhajans");
        app.navigator.open();
        NavigationTest.tap(app.drawerList, 6); // Playing Queue
        assertEquals(Arrays.asList(3, 9, 4, 5), app.player.queue);
        // Selecting row 3 scrolls the list so that the last row is laid out before its menu is
        // used.
        app.playerList.setSelection(3);
        Host.settle(200);
        rowMenu(app.playerList, 3, "Remove from Queue");
        assertEquals(Arrays.asList(3, 9, 4), app.player.queue);
        // drag(2, 0) moves song 4 to the front, turning [3, 9, 4] into [4, 3, 9]; Next then goes
        // from the current song, 3, to the entry after it, 9.
        app.playerList.dragListener.drag(2, 0);
        assertEquals(Arrays.asList(4, 3, 9), app.player.queue);
        app.findViewById(R.id.next).performClick();
        Host.settle(500);
        assertEquals(9, PlayerState.currentSong.index);
    }

    @Test
    public void linkFollowsTheSongsSourceCodeAndALinkToNoSongIsIgnored() {
        ActivityController<aWiFi> controller = Host.launch(main());
        String link = BaseActivity2.encodeTrackState(9, false);
        // the index past the song list (the catalogue changed), the source code of song 9
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://songs.example/z" + link.substring(link.indexOf('/')))));
        Host.settle(500);
        assertEquals(9, PlayerState.currentSong.index);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        // A link whose parts match no song is ignored, and song 9 stays current.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://songs.example/y/y/a")));
        Host.settle(500);
        assertEquals(9, PlayerState.currentSong.index);
    }
}
