package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import v.aWiFi;

/** J2-J4, J16-J18: the user's data, song links, playlist files, favourites, playlists and queue. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    static Intent main() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Clicks the item of that title in the menu shown last. */
    static void menu(String title) {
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
        list.getAdapter().getView(pos, null, list).findViewById(R.id.list_menu).performClick();
        menu(title);
    }

    /** The add-playlist button, then the name typed into its dialog and Create. */
    static void createPlaylist(aWiFi app, String name) {
        app.findViewById(R.id.addPlaylist).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(200);
    }

    /** Plays the song and moves it to that second. */
    static void play(aWiFi app, int song, int second) {
        app.playTrack(SongActivity.songs.get(song));
        Host.settle(500);
        PlayerState.mediaPlayer.seekTo(second * 1000);
        Host.settle(100);
    }

    /** Ends the app as its process ends (the player stops with it) and starts it again. */
    static aWiFi restart(ActivityController<aWiFi> controller, Intent intent) {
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
        app.onTabSelected(0, 2);
        rowMenu(app.altSongList, 3, "Add to Playlist");
        menu("Kirtans");
        app.findViewById(R.id.like_).performClick();
        SongActivity.positions.set(2, 40);
        play(app, 4, 75);
        SongActivity.bookmarks.add("Talk$b" + BaseActivity2.encodeTrackState(4, true) + "$bt");
        BaseActivity2.Settings s = BaseActivity2.settings;
        s.imageSize = 420;
        s.backgroundBlue = 10;
        s.backgroundGreen = 20;
        s.noisyAction = 1;
        s.barHeight = 15;
        s.brightness = 0;
        s.audioFocusMode = 1;
        s.shakeAction = 2;
        s.shareSongMessage = "Listen to @songUrl now";
        app.player.repeatMode = 2;
        app.player.shuffle = true;
        aWiFi again = restart(controller, main());
        assertEquals(Arrays.asList("Kirtans"), SongActivity.playlistNames);
        assertEquals(Arrays.asList(3), SongActivity.playlistSongs.get(0));
        assertTrue(SongActivity.favourites.get(0));
        assertEquals(40, (int) SongActivity.positions.get(2));
        assertEquals(4, PlayerState.currentSong.index);
        assertEquals(75000, PlayerState.mediaPlayer.startPosition);
        int[] mark = again.parseReference(SongActivity.bookmarks.get(0).split("\\$b")[1]);
        assertEquals(4, mark[0]);
        assertEquals(75, mark[1]);
        s = BaseActivity2.settings;
        assertEquals(Arrays.asList(420, 10, 20, 1, 15, 0, 1, 2), Arrays.asList(s.imageSize, s.backgroundBlue,
                s.backgroundGreen, s.noisyAction, s.barHeight, s.brightness, s.audioFocusMode, s.shakeAction));
        assertEquals("Listen to @songUrl now", s.shareSongMessage);
        assertEquals(2, again.player.repeatMode);
        assertTrue(again.player.shuffle);
    }
}
