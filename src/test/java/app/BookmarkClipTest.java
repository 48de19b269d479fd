/*
 * Drives the started app through the drawer's bookmark and clip features with Robolectric,
 * checking both the stored entries in SongActivity and what the player does. Each test starts from
 * playing, which puts song 0 at a chosen second. The helpers then click buttons, open the dialog
 * they show and press its buttons, settling the main looper after every step so asynchronous work
 * finishes before asserting. Clip handles are moved by synthetic touches, and the expected clip
 * bytes are derived from the file's length.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import app.config.BaseActivity;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import v.aWiFi;

/** Bookmarks and clips, from the drawer's buttons and rows and the clip editor. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkClipTest {
    /**
     * A 180 s sample song under the stub content tree, which drag and the byte range in the clip
     * test both assume.
     */
    static final File SONG = new File("stubs/content/audio.iskcondesiretree.com/01_-_Srila_Prabhupada/02_-_Bhajans/Vol-01/Sample_Song_01.mp3");

    /**
     * The local content server is shared by every test here, so it is stopped only once all of
     * them have run.
     */
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    /** The started app playing song 0 (sourceCode 1) at the given second, offline when asked. */
    static aWiFi playing(boolean offline, int second) throws Exception {
        // BaseActivity2.lastBookmark is static, so it is cleared to keep an earlier test's value
        // from carrying over.
        BaseActivity2.lastBookmark = "";
        aWiFi app = Host.start();
        // PlayerState.preparePlayer plays bsrm_<sourceCode>.mp3 from the files directory when it
        // exists, so this copy makes song 0 play offline instead of streaming.
        if (offline) Files.copy(SONG.toPath(), new File(app.getFilesDir(), "bsrm_1.mp3").toPath());
        app.playTrack(SongActivity.songs.get(0));
        // Gives the asynchronous prepare time to finish and start playback before seeking.
        Host.settle(1000);
        seek(second);
        return app;
    }

    static void seek(int second) {
        PlayerState.mediaPlayer.seekTo(second * 1000);
        Host.settle(100);
    }

    static AlertDialog dialog(View button) {
        button.performClick();
        Host.settle(100);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Host.settle(100);
    }

    static View row(aWiFi app, int position) {
        GridView list = app.findViewById(R.id.rd_list);
        // Builds a fresh row view from the adapter, so clicks on its children reach the listeners
        // the adapter binds.
        return list.getAdapter().getView(position, null, list);
    }

    static void openRow(aWiFi app, int position) {
        GridView list = app.findViewById(R.id.rd_list);
        // The position doubles as the item id.
        list.performItemClick(row(app, position), position, position);
        Host.settle(300);
    }

    @Test
    public void bookmarkIsAddedEditedOpenedAndDeleted() throws Exception {
        // 75 s is expected below to show as "1m:15s".
        aWiFi app = playing(false, 75);
        AlertDialog add = dialog(app.findViewById(R.id.add_bookmark));
        ((EditText) add.findViewById(R.id.title)).setText("morning");
        press(add, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, SongActivity.bookmarks.size());
        // The typed title is stored capitalised, and "$b" separates it from the entry's other
        // fields.
        assertTrue(SongActivity.bookmarks.get(0).startsWith("Morning$b"));
        assertTrue(((TextView) row(app, 0).findViewById(R.id.title)).getText().toString().contains("marked at 1m:15s"));

        AlertDialog edit = dialog(row(app, 0).findViewById(R.id.list_menu));
        assertEquals("Morning", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        ((EditText) edit.findViewById(R.id.title)).setText("dawn");
        ((CheckBox) edit.findViewById(R.id.dynamic)).setChecked(true);
        press(edit, DialogInterface.BUTTON_NEUTRAL);
        // Checking dynamic turns the entry's end into "$bt$b".
        assertTrue(SongActivity.bookmarks.get(0).matches("Dawn\\$b.*\\$bt\\$b"));

        // Moving to another song first proves that opening the bookmark switches back to song 0 at
        // 75 s.
        app.playTrack(SongActivity.songs.get(3));
        Host.settle(1000);
        openRow(app, 0);
        assertEquals(0, PlayerState.currentSong.index);
        assertEquals(75, PlayerState.mediaPlayer.getCurrentPosition() / 1000);

        // The row menu's dialog deletes the bookmark with its positive button.
        press(dialog(row(app, 0).findViewById(R.id.list_menu)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(SongActivity.bookmarks.isEmpty());
    }

    /**
     * A dynamic bookmark takes the position where it was left, a fixed one keeps its second; the
     * opened one can be deleted.
     */
    @Test
    public void onlyADynamicBookmarkFollowsThePlayer() throws Exception {
        aWiFi app = playing(false, 30);
        // A fixed bookmark untitled at 30 s, which becomes row 0 as "Bookmark 1"; the dynamic one
        // added next is row 1.
        press(dialog(app.findViewById(R.id.add_bookmark)), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog dynamic = dialog(app.findViewById(R.id.add_bookmark));
        ((CheckBox) dynamic.findViewById(R.id.dynamic)).setChecked(true);
        press(dynamic, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(SongActivity.bookmarks.get(0).startsWith("Bookmark 1$b"));

        openRow(app, 1);
        seek(90);
        // Leaving the dynamic bookmark at 90 s stores 90 in it, while the fixed one still opens at
        // 30.
        openRow(app, 0);
        assertEquals(30, PlayerState.mediaPlayer.getCurrentPosition() / 1000);
        // Seeking to 60 while the fixed bookmark is open does not change it, as the check after
        // the deletion shows.
        seek(60);
        openRow(app, 1);
        assertEquals(90, PlayerState.mediaPlayer.getCurrentPosition() / 1000);
        // Under a minute the position is written as "30 sec", not in the m:s form.
        assertTrue(((TextView) row(app, 0).findViewById(R.id.title)).getText().toString().contains("marked at 30 sec"));

        press(dialog(row(app, 1).findViewById(R.id.list_menu)), DialogInterface.BUTTON_POSITIVE);
        openRow(app, 0);
        assertEquals(30, PlayerState.mediaPlayer.getCurrentPosition() / 1000);
    }

    @Test
    public void clipIsCutListedPlayedSharedAndDeleted() throws Exception {
        // Offline, so the clip is cut from the local copy of the song.
        aWiFi app = playing(true, 0);
        app.findViewById(R.id.cut).performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.clipContainer).getVisibility());
        // With handles at 30 s and 90 s, the clip covers the second sixth to the half of the file.
        drag(app.findViewById(R.id.startPos), 30);
        drag(app.findViewById(R.id.endPos), 90);
        assertEquals("00:30", ((TextView) app.findViewById(R.id.tStartPos)).getText().toString());
        ((EditText) app.findViewById(R.id.clipTitle)).setText("first clip");
        app.findViewById(R.id.clip).performClick();

        // The title "first clip" becomes the file name First_clip.mp3: capitalised, with the space
        // turned into an underscore.
        File clip = new File(app.getFilesDir(), "clips/First_clip.mp3");
        byte[] song = Files.readAllBytes(SONG.toPath());
        // Bytes are taken in proportion to time: for a 1,800,000-byte song, 30 s to 90 s of 180 s
        // is bytes 300,000 to 900,000.
        byte[] cut = java.util.Arrays.copyOfRange(song, song.length * 30 / 180, song.length * 90 / 180);
        assertArrayEquals(cut, Files.readAllBytes(clip.toPath()));
        assertEquals(1, SongActivity.clips.size());
        // Saving starts a chooser whose wrapped intent shares the clip by a content URI of the
        // app's authority, which ShareProvider resolves in the clips folder.
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://" + app.authority + "/First_clip.mp3"), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        app.findViewById(R.id.rd_title).performClick();
        app.playTrack(SongActivity.songs.get(3));
        Host.settle(1000);
        // Opening the clip's row plays its source song from the clip's start and shares the clip
        // again.
        openRow(app, 0);
        assertEquals(0, PlayerState.currentSong.index);
        assertEquals(30, PlayerState.mediaPlayer.getCurrentPosition() / 1000);
        shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://" + app.authority + "/First_clip.mp3"), uri);
        // The read grant lets the receiving app open the URI through the provider.
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver goes through the provider's openFile, so the bytes
        // prove the URI resolves to the clip.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(cut, in.readAllBytes());
        }

        clip.delete();
        openRow(app, 0);
        // Opening a clip whose file is gone cuts it again; this waits up to 50 × 100 ms for the
        // file to appear.
        for (int i = 0; i < 50 && !clip.exists(); i++) Host.settle(100);
        assertArrayEquals(cut, Files.readAllBytes(clip.toPath()));
        // Recreating the file adds no second entry.
        assertEquals(1, SongActivity.clips.size());

        // On a clip row the menu button deletes at once, with no dialog, removing both the file
        // and the entry.
        row(app, 0).findViewById(R.id.list_menu).performClick();
        assertFalse(clip.exists());
        assertTrue(SongActivity.clips.isEmpty());
    }

    /** Too short or untitled clips are refused; a taken name offers Overwrite (one entry) or Rename, and later alerts do not. */
    @Test
    public void clipRulesShortUntitledAndTakenNames() throws Exception {
        aWiFi app = playing(true, 0);
        app.findViewById(R.id.cut).performClick();
        drag(app.findViewById(R.id.startPos), 30);
        // 30 s to 33 s is 3 s, under the 5 s minimum, so saving is refused with the message
        // checked below.
        drag(app.findViewById(R.id.endPos), 33);
        ((EditText) app.findViewById(R.id.clipTitle)).setText("talk");
        app.findViewById(R.id.clip).performClick();
        assertEquals("Clip can not be shorter than 5 Sec", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        drag(app.findViewById(R.id.endPos), 60);
        ((EditText) app.findViewById(R.id.clipTitle)).setText(" $b ");
        app.findViewById(R.id.clip).performClick();
        assertEquals("Set Title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(SongActivity.clips.isEmpty());

        ((EditText) app.findViewById(R.id.clipTitle)).setText("talk");
        app.findViewById(R.id.clip).performClick();
        // The second save of the same title finds the name taken; the positive button overwrites,
        // leaving one entry.
        app.findViewById(R.id.clip).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, SongActivity.clips.size());
        app.findViewById(R.id.clip).performClick();
        // The negative button renames instead, giving the title the suffix "_0".
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Talk_0", ((EditText) app.findViewById(R.id.clipTitle)).getText().toString());
        // 30 s to 32 s is too short again, and that alert has no visible positive button.
        drag(app.findViewById(R.id.endPos), 32);
        app.findViewById(R.id.clip).performClick();
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    /** Drags a clip handle to the x that stands for the given second of the 180 s song. */
    static void drag(View handle, int second) {
        // min and max are the handle x positions at the ends of the track, the same values
        // UpdateRunnable sets.
        float min = BaseActivity.tenDp * 6.1f, max = BaseActivity.screenSize.x - BaseActivity.tenDp * 8.1f;
        // Adding 0.5 aims at the middle of the second: with min 61 and max 999, second 30 gives 61
        // + 938 × 30.5 / 180 ≈ 219.9.
        float x = min + (max - min) * (second + 0.5f) / 180;
        long t = SystemClock.uptimeMillis();
        // Down at the handle's current x, then a move and an up at the target, all with one
        // timestamp.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, handle.getX(), 500, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 500, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 500, 0));
    }
}
