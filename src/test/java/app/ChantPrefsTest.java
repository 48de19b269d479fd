package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import java.nio.file.Files;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.PlayerState;
import app.receiver.receiver;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import v.aWiFi;

/** J24 the chant with its controller and notification; J25 the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ChantPrefsTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    static void click(aWiFi app, int id) {
        app.onClick(app.findViewById(id));
        Host.settle(300);
    }

    /** A button of the overflow menu (layout m), as its popup shows it. */
    static void menu(aWiFi app, int id) {
        click(app, R.id.menu);
        app.onClick(app.menuPopup.getContentView().findViewById(id));
        Host.settle(300);
    }

    static Notification chantNotification(aWiFi app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /** What Android does with the notification's PendingIntent: the chant receiver gets its intent. */
    static void press(aWiFi app, Notification.Action action) {
        new receiver().onReceive(app, shadowOf(action.actionIntent).getSavedIntent());
        Host.settle(100);
    }

    @Test
    public void chantLoopsWithControllerAndNotificationActions() throws Exception {
        aWiFi app = Host.start();
        assertTrue(new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3").exists());
        click(app, R.id.pl_chant);
        assertTrue(PlayerState.chantPlayer.isPlaying());
        assertTrue(PlayerState.chantPlayer.isLooping());
        assertEquals(View.VISIBLE, app.findViewById(R.id.chantWithSPFAB).getVisibility());
        click(app, R.id.chantWithSPFAB);
        assertEquals(View.VISIBLE, app.findViewById(R.id.chantWithSPController).getVisibility());

        Notification.Action[] actions = chantNotification(app).actions;
        int level = app.lastPosition;
        press(app, actions[1]);
        assertEquals(Math.min(100, level + 10), app.lastPosition);
        press(app, actions[0]);
        press(app, actions[0]);
        assertEquals(Math.min(100, level + 10) - 20, app.lastPosition);
        assertEquals(app.lastPosition, (int) SongActivity.positions.get(SongActivity.songs.size()));
        press(app, actions[2]);
        assertFalse(PlayerState.chantPlayer.isPlaying());
        click(app, R.id.playPauseChantWithSP);
        assertTrue(PlayerState.chantPlayer.isPlaying());
        press(app, chantNotification(app).actions[3]);
        assertNull(PlayerState.chantPlayer);
        assertNull(chantNotification(app));
        assertEquals(View.GONE, app.findViewById(R.id.chantWithSPFAB).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.chantWithSPController).getVisibility());
    }

    @Test
    public void chantWithoutItsFileAlerts() {
        aWiFi app = Host.start();
        new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3").delete();
        click(app, R.id.pl_chant);
        assertNull(PlayerState.chantPlayer);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    static void choose(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        Host.settle(300);
    }

    static String[] savedPrefs(ActivityController<aWiFi> controller) throws Exception {
        controller.pause();
        return new String(Files.readAllBytes(new File(controller.get().getFilesDir(), "toBackup/prefs").toPath())).split(",");
    }

    @Test
    public void preferencePanelsAndSwitchesTakeEffectAndAreSaved() throws Exception {
        ActivityController<aWiFi> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        aWiFi app = controller.get();
        menu(app, R.id.preferences_btn);
        assertEquals(View.VISIBLE, app.shareView.getVisibility());
        click(app, R.id.pref_gen);
        assertEquals(View.VISIBLE, app.findViewById(R.id.pref_gen_btns).getVisibility());
        click(app, R.id.pref_notification);
        assertEquals(View.GONE, app.findViewById(R.id.pref_gen_btns).getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.pref_notification_btns).getVisibility());

        click(app, R.id.showFab);
        assertEquals(View.GONE, app.quickBallButton.getVisibility());
        click(app, R.id.fixedBackground);
        assertEquals(View.VISIBLE, app.contentPage.findViewById(R.id.arte).getVisibility());
        click(app, R.id.offlineVedabase);
        click(app, R.id.becomingNoisyAction);
        choose(1);
        assertEquals(PlayerState.noisyActionNames[1], ((Button) app.findViewById(R.id.becomingNoisyAction)).getText().toString());
        click(app, R.id.shakeAction);
        choose(2);
        assertEquals(PlayerState.shakeActionNames[2], ((Button) app.findViewById(R.id.shakeAction)).getText().toString());
        assertEquals(1000, app.player.shakeDelay);
        click(app, R.id.audio_focus_mode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(app, R.id.pref_notification_prabhupada_today);
        assertEquals("Notification with Alert Tone Active", ShadowToast.getTextOfLatestToast());
        ((EditText) app.findViewById(R.id.appShareTxt)).setText("Haribol @appUrl");
        app.onBackPressed();
        Host.settle(300);
        assertEquals(View.GONE, app.shareView.getVisibility());
        menu(app, R.id.share_app);
        assertEquals("Haribol  " + app.getString(R.string.app_url) + " ",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        String[] prefs = savedPrefs(controller);
        assertEquals("2", prefs[2].trim());
        assertEquals("Haribol @appUrl", prefs[6]);
        assertEquals("1", prefs[18]);
        assertEquals("0,0,0,2,2", String.join(",", java.util.Arrays.copyOfRange(prefs, 20, 25)));
    }
}
