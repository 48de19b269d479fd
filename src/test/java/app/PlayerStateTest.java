package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.AutoStart;
import app.receiver.PlayerState;
import app.receiver.receiver;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import v.aWiFi;

/** Issue 3: the queue rules at a song's end, the chant receiver, AutoStart's alarms. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStateTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    static void click(aWiFi app, int id) {
        app.findViewById(id).performClick();
        Host.settle(1000);
    }

    /** Plays the current song to its end (180 s in the host's media info). */
    static void finish() {
        PlayerState.mediaPlayer.seekTo(179_000);
        Host.settle(2500);
    }

    @Test
    public void aSongsEndFollowsTheRepeatModeAndShuffle() {
        aWiFi app = Host.start();
        app.altSongList.performItemClick(null, 0, 0);
        Host.settle(500);
        app.mainList.performItemClick(null, 2, 2);
        Host.settle(1000);
        // repeat 1 (the default) goes on to the next song, after the last to the first
        finish();
        assertEquals(0, PlayerState.currentSong.index);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        // repeat 2 goes on, but stops after the last song
        click(app, R.id.repeat);
        finish();
        finish();
        assertEquals(2, PlayerState.currentSong.index);
        finish();
        assertEquals(2, PlayerState.currentSong.index);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        // repeat 0 plays the same song again
        click(app, R.id.repeat);
        click(app, R.id.playPause);
        finish();
        assertEquals(2, PlayerState.currentSong.index);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        assertTrue(PlayerState.mediaPlayer.getCurrentPosition() < 60_000);
        // with shuffle and repeat 1, the end of the queue starts a new order after the song played
        click(app, R.id.repeat);
        click(app, R.id.shuffle);
        ArrayList<Integer> order = new ArrayList<>(app.player.queue);
        finish();
        finish();
        finish();
        List<Integer> sorted = new ArrayList<>(app.player.queue);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
        assertEquals(order.get(2), app.player.queue.get(0));
        assertEquals(1, app.player.queueIndex);
        assertEquals((int) app.player.queue.get(1), PlayerState.currentSong.index);
        assertEquals(Arrays.asList(0, 1, 2), SongActivity.folders.get(1).songIds);
    }

    @Test
    public void theChantNotificationsFourActions() throws Exception {
        aWiFi app = Host.start();
        Intent playPause = new Intent("com.example.vaishnavasongs.play_pause_chant_with_sp1");
        new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3").delete();
        // Without the chant file there is nothing to play: the user is told so.
        new receiver().onReceive(app, playPause);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sorry!"));
        assertNull(PlayerState.chantPlayer);
        new FileOutputStream(new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3")).close();
        new receiver().onReceive(app, playPause);
        Host.settle(1000);
        assertTrue(PlayerState.chantPlayer.isPlaying());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action[] actions = shadowOf(manager).getNotification(101).actions;
        send(app, actions[0]);
        assertEquals(90, (int) SongActivity.positions.get(SongActivity.songs.size()));
        assertEquals(1 - Math.log(10) / Math.log(100), shadowOf(PlayerState.chantPlayer).getLeftVolume(), 0.001);
        send(app, actions[1]);
        send(app, actions[1]);
        assertEquals(100, (int) SongActivity.positions.get(SongActivity.songs.size()));
        assertTrue(shadowOf(manager).getNotification(101).extras.getString(Notification.EXTRA_TEXT).contains("100"));
        send(app, actions[2]);
        assertFalse(PlayerState.chantPlayer.isPlaying());
        send(app, actions[2]);
        assertTrue(PlayerState.chantPlayer.isPlaying());
        send(app, actions[3]);
        assertNull(PlayerState.chantPlayer);
        assertNull(shadowOf(manager).getNotification(101));
    }

    static void send(aWiFi app, Notification.Action action) {
        new receiver().onReceive(app, shadowOf(action.actionIntent).getSavedIntent());
        Host.settle(200);
    }

    @Test
    public void autoStartSetsTheAlarmsFromTheSavedPrefsLine() throws Exception {
        Host.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        File prefs = new File(context.getFilesDir(), "toBackup/prefs");
        prefs.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(prefs)) {
            out.write("0,630,1,480,u,a,s,m,5,1,0,255,0,0,0,,alarm,tone\n".getBytes());
        }
        new AutoStart().onReceive(context, new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals("tone", BaseActivity2.settings.backupPath);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // the quote at minute 480 (8:00) and, as the first field is 0, reminder 1 at minute 630
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.getTriggerAtMs());
            int minute = intent.getAction().equals("spQuoteNotification") ? 480 : 630;
            assertEquals(intent.getAction().equals("spQuoteNotification") ? 0 : 2, intent.getIntExtra("id", -1));
            assertEquals(minute, time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
    }
}
