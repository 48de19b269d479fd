/*
 * Plays songs through the app's UI and its player service and checks the results: songs started
 * from folder and song lists, the player's buttons and touch controls, the foreground
 * notification, audio focus and noisy broadcasts, per-song volume across a restart, the offline
 * dialog when a stream fails with no network, PlayerState's choice at each song's end, the chant
 * receiver's notification actions and AutoStart's alarms from a saved prefs line. Each test sets
 * the app field from Host, then reads shared statics such as PlayerState.mediaPlayer,
 * PlayerState.currentSong and SongActivity's lists directly. The helpers play, click, choose,
 * touch, control and send act and then wait with Host.settle, so the asserts see the outcome. One
 * test swaps in a MediaPlayer shadow that remembers playback speed.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.config.BaseActivity;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.AutoStart;
import app.receiver.PlayerState;
import app.receiver.receiver;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import v.aWiFi;

/**
 * Playing from a list, the player's controls, its notification and focus, volume, no
 * network; then PlayerState's rules at a song's end, the chant receiver and AutoStart's alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Set at the start of each test; the helpers below all act on it, so they must not be called
     * before it is assigned.
     */
    aWiFi app;

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    /** Opens the folder at row folderRow of the folder list and clicks its song at songRow. */
    void play(int folderRow, int songRow) {
        // Positions are rows of the current home list, not folder indices: row 0 is folder 1, row
        // 1 folder 2.
        app.homeList.performItemClick(null, folderRow, folderRow);
        Host.settle(500);
        app.mainList.performItemClick(null, songRow, songRow);
        Host.settle(1000);
    }

    void click(int id) {
        app.findViewById(id).performClick();
        Host.settle(1000);
    }

    String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    static void choose(String title) {
        // Only Robolectric's most recently shown popup is searched; a title that matches no item
        // clicks nothing, and the failure shows up only in later asserts.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        Host.settle(1000);
    }

    int icon(int id) {
        // Compares the button's image by the resource id its drawable was created from, so the
        // asserts can name R.drawable ids.
        return shadowOf(((ImageButton) app.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, float y) {
        // Down time and event time are both 0 and x is fixed at 10; only y varies, which is all
        // the volume drags read.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void playsASongFromAListAndShowsIt() {
        app = Host.start();
        // A folder played from its row menu, then a song clicked in another folder's list.
        app.homeList.getAdapter().getView(1, null, app.homeList).findViewById(R.id.list_menu).performClick();
        choose("Play");
        assertEquals(3, PlayerState.currentSong.index);
        play(0, 1);
        // Folder 1's songs 0, 1, 2 become the queue, and clicking row 1 sets queueIndex 1.
        assertEquals(Arrays.asList(0, 1, 2), app.player.queue);
        // Playing folder 2 earlier leaves its own song list, 3 and 4, as it was.
        assertEquals(Arrays.asList(3, 4), SongActivity.folders.get(2).songIds);
        assertEquals(1, app.player.queueIndex);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        assertEquals("Evening Prayer", text(R.id.title_));
        assertEquals("Morning Album", text(R.id.artist_));
        assertEquals(app.placeNames[0], text(R.id.date_place_));
        Host.settle(3000);
        // After 3 s of play the seek bar counts seconds: max 180 for the 3:00 song, progress at
        // least 3, with the progress text matching it, e.g. 5 gives "  00:05".
        assertEquals(180, app.seekBar.getMax());
        assertEquals("  03:00", text(R.id.duration));
        assertTrue(app.seekBar.getProgress() >= 3);
        assertEquals(String.format("  00:%02d", app.seekBar.getProgress()), text(R.id.progress));
        // A song with a day number shows its date before the part.
        play(1, 0);
        // The date form is two words, a two-digit day, a comma, a four-digit year, then the place
        // name.
        assertTrue(text(R.id.date_place_), text(R.id.date_place_).matches("\\w+ \\w+ \\d\\d, \\d{4} " + app.placeNames[0]));
    }

    @Test
    public void artworkThatCannotBeFetchedLeavesThePlaceholder() throws Exception {
        app = Host.start();
        // offline: neither song 3's artwork nor its folder's (both arte_2) can be fetched, and that ends it
        server.ContentServer.stop();
        play(1, 0);
        // All fetch threads must have ended before the first count, so the count afterwards can be
        // compared.
        Host.awaitThreads();
        // each fetch holds the wake lock once: no more are made
        int fetches = shadowOf(BaseActivity.wakeLock).getTimesHeld();
        Host.settle(1000);
        // A further second adds no wake-lock hold, so a failed fetch is not retried, and the view
        // keeps the placeholder drawable.
        assertEquals(fetches, shadowOf(BaseActivity.wakeLock).getTimesHeld());
        assertEquals(R.drawable.haribol, shadowOf(((ImageView) app.fullPlayer.findViewById(R.id.arte)).getDrawable()).getCreatedFromResId());
    }

    /** Robolectric's MediaPlayer keeps no playback speed; this one keeps it as the device does. */
    @Implements(MediaPlayer.class)
    public static class SpeedKeepingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1 so that a read before any set returns normal speed.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    @Test
    @Config(shadows = SpeedKeepingMediaPlayer.class)
    public void controlsPlayPauseSkipSeekShuffleRepeatAndSpeed() {
        app = Host.start();
        play(0, 1);
        // Held once here: the same player object keeps serving the later songs of this test.
        PlayerState.Player player = PlayerState.mediaPlayer;
        click(R.id.playPause);
        assertFalse(player.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.playPause));
        click(R.id.playPause);
        assertTrue(player.isPlaying());
        // next and previous wrap around the queue
        click(R.id.next);
        assertEquals(2, PlayerState.currentSong.index);
        click(R.id.next);
        assertEquals(0, PlayerState.currentSong.index);
        click(R.id.prev);
        assertEquals(2, PlayerState.currentSong.index);
        assertTrue(player.isPlaying());
        // the seek bar moved by the user seeks
        click(R.id.playPause);
        // Only a change marked as from the user seeks: progress 60 moves the player to 60,000 ms.
        shadowOf(app.seekBar).getOnSeekBarChangeListener().onProgressChanged(app.seekBar, 60, true);
        Host.settle(100);
        assertEquals(60_000, player.getCurrentPosition());
        assertEquals("  01:00", text(R.id.progress));
        // holding forward seeks on by 1 s each 50 ms until released; rewind goes back
        View forward = app.findViewById(R.id.forward);
        touch(forward, MotionEvent.ACTION_DOWN, 0);
        Host.settle(500);
        touch(forward, MotionEvent.ACTION_UP, 0);
        Host.settle(100);
        // At 1 s per 50 ms, 500 ms of holding adds about 10 s to the 60 s, hence at least 70,000;
        // after release the position must stay where it was.
        int held = player.getCurrentPosition();
        assertTrue(held >= 70_000);
        Host.settle(500);
        assertEquals(held, player.getCurrentPosition());
        touch(app.findViewById(R.id.revert), MotionEvent.ACTION_DOWN, 0);
        touch(app.findViewById(R.id.revert), MotionEvent.ACTION_UP, 0);
        Host.settle(200);
        assertTrue(player.getCurrentPosition() < held);
        // in the clip editor, previous goes to the clip start
        app.clipPanel.setVisibility(View.VISIBLE);
        // While the clip panel is visible, prev seeks to clipStartSec (30 gives 30,000 ms) and
        // stays on song 2 instead of going back a song.
        app.clipStartSec = 30;
        click(R.id.prev);
        assertEquals(30_000, player.getCurrentPosition());
        assertEquals(2, PlayerState.currentSong.index);
        app.clipPanel.setVisibility(View.GONE);
        // shuffle puts the current song first in a shuffled copy; repeat 1, 2, 0 shows repeat-one
        click(R.id.shuffle);
        assertTrue(app.player.shuffle);
        assertEquals(2, (int) app.player.queue.get(0));
        assertEquals(0, app.player.queueIndex);
        // From the default repeat 1, two clicks step through 2 to 0, the mode drawn with the
        // repeat-one icon.
        click(R.id.repeat);
        click(R.id.repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.repeat));
        click(R.id.shuffle);
        assertFalse(app.player.shuffle);
        // shuffle all turns shuffle on and plays the next song of the new order
        click(R.id.menu);
        app.menuPopup.getContentView().findViewById(R.id.shuffle_all).performClick();
        Host.settle(1000);
        assertTrue(app.player.shuffle);
        // Shuffle all reorders the queue and plays the entry at index 1, the one after the current
        // song.
        assertEquals(1, app.player.queueIndex);
        assertEquals((int) app.player.queue.get(1), PlayerState.currentSong.index);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        click(R.id.speed);
        // choose picks the popup item by its visible title, so the title must be given exactly as
        // shown, with its spacing and sign.
        choose("1.5 ×");
        assertEquals(1.5f, PlayerState.mediaPlayer.getPlaybackParams().getSpeed(), 0.001f);
        assertEquals("1.5 ×", text(R.id.speed));
    }

    static void control(Notification notification, int action) {
        // The action's saved intent goes straight to the service's onStartCommand, without a real
        // pending-intent send.
        Host.service.get().onStartCommand(shadowOf(notification.actions[action].actionIntent).getSavedIntent(), 0, 1);
        Host.settle(1000);
    }

    @Test
    public void notificationFocusAndNoisy() {
        app = Host.start();
        play(0, 0);
        // The service's last foreground notification carries the action buttons used below, in a
        // fixed order.
        Notification notification = shadowOf(Host.service.get()).getLastForegroundNotification();
        assertEquals("Morning Hymn", notification.extras.getString(Notification.EXTRA_TITLE));
        // the controls: previous, play / pause, next, favourite, share
        control(notification, 2);
        assertEquals(1, PlayerState.currentSong.index);
        control(notification, 0);
        assertEquals(0, PlayerState.currentSong.index);
        control(notification, 1);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        control(notification, 1);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        control(notification, 3);
        assertTrue(SongActivity.favourites.get(0));
        control(notification, 4);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // focus: mode 0 pauses and resumes, mode 1 pauses only, mode 2 keeps playing
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // In mode 0 a transient loss pauses and a gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        for (int mode = 1; mode <= 2; mode++) {
            click(R.id.audio_focus_mode);
            // Each loop pass chooses the mode in the dialog list, then sends a full loss followed
            // by a gain.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
            assertEquals(mode, app.settings.audioFocusMode);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertEquals(mode == 2, PlayerState.mediaPlayer.isPlaying());
            // Mode 1 leaves the player paused after the gain, so it is restarted by hand before
            // mode 2 is tried.
            if (mode == 1) click(R.id.playPause);
        }
        // becoming noisy pauses with noisyAction 0, keeps playing with 1
        app.settings.noisyAction = 1;
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle(200);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        app.settings.noisyAction = 0;
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle(200);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
    }

    @Test
    public void volumeDragsKeepTheSongLevelAcrossARestart() {
        ActivityController<aWiFi> first = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        app = first.get();
        play(0, 1);
        View songVolume = app.findViewById(R.id.songVolume);
        // Drag distances are measured in tenDp units: 5 units moves the level by 30 points.
        float unit = app.tenDp;
        // a drag 5 units down lowers the song's level by 30; above 100 is held at 100
        touch(songVolume, MotionEvent.ACTION_DOWN, 1000);
        assertEquals("Song volume: 100%", app.volumeText.getText().toString());
        // Moving up adds 30 to 100, and the level is held at 100, so the shown text and the
        // player's volume of 1 stay the same.
        touch(songVolume, MotionEvent.ACTION_MOVE, 1000 - 5 * unit);
        assertEquals("Song volume: 100%", app.volumeText.getText().toString());
        assertEquals(1, shadowOf(PlayerState.mediaPlayer).getLeftVolume(), 0.001);
        touch(songVolume, MotionEvent.ACTION_MOVE, 1000 + 5 * unit);
        // Moving 5 units down from the start gives 100 − 30 = 70, which is saved for song 1 in
        // SongActivity.volumes.
        touch(songVolume, MotionEvent.ACTION_UP, 1000 + 5 * unit);
        assertEquals("Song volume: 70%", app.volumeText.getText().toString());
        assertEquals(70, (int) SongActivity.volumes.get(1));
        // The player volume is 1 − ln(100 − level) / ln(100); for 70 that is 1 − ln 30 / ln 100,
        // about 0.26.
        assertEquals(1 - Math.log(30) / Math.log(100), shadowOf(PlayerState.mediaPlayer).getLeftVolume(), 0.001);
        // the next song plays at its own level, 100
        click(R.id.next);
        assertEquals(1, shadowOf(PlayerState.mediaPlayer).getLeftVolume(), 0.001);
        // the device volume follows a drag on its control, in percent of the stream maximum
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stream is set to its maximum first so that 5 units down reads as 70%.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        View deviceVolume = app.findViewById(R.id.deviceVolume);
        touch(deviceVolume, MotionEvent.ACTION_DOWN, 1000);
        touch(deviceVolume, MotionEvent.ACTION_MOVE, 1000 + 5 * unit);
        assertEquals("Device volume: 70%", app.volumeText.getText().toString());
        // The stream level is the percent of its maximum, truncated: with a maximum of 15, 70%
        // gives 10.
        assertEquals((int) (70 * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(deviceVolume, MotionEvent.ACTION_UP, 1000 + 5 * unit);
        // the level is saved when the app goes to the background and read at the next start
        click(R.id.playPause);
        // The whole first activity lifecycle and the service are torn down, so the saved level at
        // the next start can come only from storage.
        first.pause().stop().destroy();
        Host.service.destroy();
        app = Host.start();
        assertEquals(70, (int) SongActivity.volumes.get(1));
        play(0, 1);
        // The same formula holds after the restart: song 1 plays again at about 0.26.
        assertEquals(1 - Math.log(30) / Math.log(100), shadowOf(PlayerState.mediaPlayer).getLeftVolume(), 0.001);
        touch(app.findViewById(R.id.songVolume), MotionEvent.ACTION_DOWN, 1000);
        assertEquals("Song volume: 70%", app.volumeText.getText().toString());
    }

    @Test
    public void aStreamFailingWithoutNetworkOffersTheOfflineSongs() throws Exception {
        app = Host.start();
        // A 2000-byte file in the files directory makes one song count as offline.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bsrm_2.mp3"))) {
            out.write(new byte[2000]);
        }
        // a stream failing with the network up brings no dialog
        play(0, 0);
        assertTrue(app.player.streaming);
        shadowOf(PlayerState.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // An IO error while the network is up shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Clearing the active network makes the same error, raised after the next song, bring the
        // offline dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.mainList.performItemClick(null, 0, 0);
        Host.settle(1000);
        shadowOf(PlayerState.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Play Offline Audios", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(500);
        // Accepting the dialog leaves no current song.
        assertNull(PlayerState.currentSong);
        // the player's heart with nothing playing marks no song
        click(R.id.like_);
        assertFalse(SongActivity.favourites.contains(true));
        // with no song the device volume control still works
        touch(app.findViewById(R.id.deviceVolume), MotionEvent.ACTION_DOWN, 1000);
        assertTrue(app.volumeText.getText().toString().startsWith("Device volume"));
        // The album list now holds the offline song only, index 1.
        assertEquals(Arrays.asList(1), app.albumSongsAdapter.indices);
        assertEquals(1, app.mainList.getAdapter().getCount());
        // the offline song plays from its file
        app.mainList.performItemClick(null, 0, 0);
        Host.settle(1000);
        assertEquals(1, PlayerState.currentSong.index);
        // Played from its file, the song is not streamed.
        assertFalse(app.player.streaming);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
    }

    /** Plays the current song to its end (180 s in the host's media info). */
    static void finish() {
        // The host's media info gives each song 180 s, so 179,000 ms leaves one second; the 2.5 s
        // wait covers the end and whatever starts next.
        PlayerState.mediaPlayer.seekTo(179_000);
        Host.settle(2500);
    }

    @Test
    public void aSongsEndFollowsTheRepeatModeAndShuffle() {
        app = Host.start();
        // Row 2 of folder 1 is song 2, the last of the queue 0, 1, 2.
        play(0, 2);
        // repeat 1 (the default) goes on to the next song, after the last to the first
        finish();
        assertEquals(0, PlayerState.currentSong.index);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        // repeat 2 goes on, but stops after the last song
        click(R.id.repeat);
        // Repeat 2: from song 0, two ends reach 1 and then 2; the third end is at the last song,
        // so playback stops on it.
        finish();
        finish();
        assertEquals(2, PlayerState.currentSong.index);
        finish();
        assertEquals(2, PlayerState.currentSong.index);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        // repeat 0 plays the same song again
        click(R.id.repeat);
        // From 2, repeat goes to 0, and playPause restarts the stopped player before the end is
        // tried.
        click(R.id.playPause);
        finish();
        assertEquals(2, PlayerState.currentSong.index);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        // Under repeat 0 the same song starts again, so its position is back near the start.
        assertTrue(PlayerState.mediaPlayer.getCurrentPosition() < 60_000);
        // with shuffle and repeat 1, the end of the queue starts a new order after the song played
        click(R.id.repeat);
        click(R.id.shuffle);
        // Taken before the three ends: the last queue entry is the one that has finished when the
        // order runs out.
        int last = app.player.queue.get(2);
        finish();
        finish();
        finish();
        // The new order still holds the three songs with no duplicate, begins with the song just
        // played and goes on to index 1.
        assertEquals(3, new HashSet<>(app.player.queue).size());
        assertEquals(last, (int) app.player.queue.get(0));
        assertEquals(1, app.player.queueIndex);
        assertEquals((int) app.player.queue.get(1), PlayerState.currentSong.index);
        // Shuffling reorders only the queue; folder 1's own song list stays 0, 1, 2.
        assertEquals(Arrays.asList(0, 1, 2), SongActivity.folders.get(1).songIds);
    }

    @Test
    public void theChantNotificationsFourActions() throws Exception {
        app = Host.start();
        Intent playPause = new Intent("com.example.vaishnavasongs.play_pause_chant_with_sp1");
        // The chant file arrives on its own at start, so the test waits for it before deleting it.
        Host.awaitFile(new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3"));
        new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3").delete();
        // Without the chant file there is nothing to play: the user is told so.
        new receiver().onReceive(app, playPause);
        // Without the file the receiver shows a dialog whose message starts with "Sorry!" and
        // creates no chant player.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sorry!"));
        assertNull(PlayerState.chantPlayer);
        // An empty file is enough for the receiver to create and start the chant player.
        new FileOutputStream(new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3")).close();
        new receiver().onReceive(app, playPause);
        Host.settle(1000);
        assertTrue(PlayerState.chantPlayer.isPlaying());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chant notification, id 101, carries four actions: 0 lowers, 1 raises, 2 toggles play
        // and pause, 3 stops.
        Notification.Action[] actions = shadowOf(manager).getNotification(101).actions;
        send(actions[0]);
        // The chant's level is stored in the volumes slot one past the last song index; action 0
        // lowers it from 100 to 90.
        assertEquals(90, (int) SongActivity.volumes.get(SongActivity.songs.size()));
        // Level 90 gives 1 − ln 10 / ln 100 = 0.5.
        assertEquals(1 - Math.log(10) / Math.log(100), shadowOf(PlayerState.chantPlayer).getLeftVolume(), 0.001);
        send(actions[1]);
        send(actions[1]);
        // Two raises from 90 end at 100, not 110: the level is held at 100.
        assertEquals(100, (int) SongActivity.volumes.get(SongActivity.songs.size()));
        assertEquals(1, shadowOf(PlayerState.chantPlayer).getLeftVolume(), 0.001);
        send(actions[2]);
        assertFalse(PlayerState.chantPlayer.isPlaying());
        send(actions[2]);
        assertTrue(PlayerState.chantPlayer.isPlaying());
        send(actions[3]);
        // Stop clears PlayerState.chantPlayer and removes the notification.
        assertNull(PlayerState.chantPlayer);
        assertNull(shadowOf(manager).getNotification(101));
    }

    void send(Notification.Action action) {
        // Each action's saved intent is handed to a new receiver, as the system would deliver it.
        new receiver().onReceive(app, shadowOf(action.actionIntent).getSavedIntent());
        Host.settle(200);
    }

    @Test
    public void autoStartSetsTheAlarmsFromTheSavedPrefsLine() throws Exception {
        // Starts with no activity, as after a reboot, so AutoStart must read the prefs file
        // itself.
        Host.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        File prefs = new File(context.getFilesDir(), "toBackup/prefs");
        prefs.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(prefs)) {
            // Fields are comma-separated; the asserts below read the 630 and 480 fields as minutes
            // of the day and the last field as the notification tone.
            out.write("0,630,1,480,u,a,s,m,5,1,0,255,0,0,0,,alarm,tone\n".getBytes());
        }
        new AutoStart().onReceive(context, new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals("tone", BaseActivity2.settings.notificationTone);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // the quote at minute 480 (8:00) and, as the first field is 0, reminder 1 at minute 630
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            boolean quote = intent.getAction().equals("spQuoteNotification");
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(quote ? 0 : 2, intent.getIntExtra("id", -1));
            // The trigger time is checked as a minute of the day, hour × 60 + minute: 480 is 8:00
            // and 630 is 10:30.
            assertEquals(quote ? 480 : 630, time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
            // Each alarm must lie in the future and repeat every day.
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
    }
}
