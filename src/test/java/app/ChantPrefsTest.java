/*
 * Robolectric tests drive the started app the way a user and Android would: clicks on its views,
 * the overflow popup, notification actions delivered as broadcasts, popup and dialog choices, and
 * picker results. They then check the chant player, view visibility, the chant notification and
 * the comma-separated prefs file the app writes when paused. The helpers settle the main looper
 * after each step so that posted work runs before the assertions. Host launches with reset statics
 * and starts the content server, which stopServer ends once every test in the class has run.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.PopupMenu;
import java.nio.file.Files;
import java.util.List;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowAlertDialog;
import v.aWiFi;

/** The chant with its controller and notification; the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ChantPrefsTest {
    @AfterClass
    public static void stopServer() throws InterruptedException {
        // The server is shared by every test in the class, so it is stopped only once, after all
        // of them.
        server.ContentServer.stop();
    }

    static void click(aWiFi app, int id) {
        app.onClick(app.findViewById(id));
        // Lets 300 ms of looper time pass so that work the click posted has run before the caller
        // asserts.
        Host.settle(300);
    }

    /** A button of the overflow menu (layout m), as its popup shows it. */
    static void menu(aWiFi app, int id) {
        click(app, R.id.menu);
        // The popup's content view only holds these buttons once the menu click has opened it.
        app.onClick(app.menuPopup.getContentView().findViewById(id));
        Host.settle(300);
    }

    static Notification chantNotification(aWiFi app) {
        // 101 is the id the chant notification is read under; after the chant is stopped this
        // lookup is expected to give null.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /** What Android does with a broadcast: each receiver that the manifest declares for it gets it. */
    static void deliver(Context context, Intent intent) throws Exception {
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails the test when no manifest receiver matches, since otherwise a press would silently
        // do nothing.
        assertFalse(receivers.isEmpty());
        for (ResolveInfo info : receivers)
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
        Host.settle(100);
    }

    static void press(aWiFi app, Notification.Action action) throws Exception {
        // The PendingIntent's saved intent is the broadcast Android would send when the action is
        // tapped.
        deliver(app, shadowOf(action.actionIntent).getSavedIntent());
    }

    @Test
    public void chantLoopsWithControllerAndNotificationActions() throws Exception {
        aWiFi app = Host.start();
        // The chant mp3 arrives in the background; clicking before it exists would take the
        // missing-file path tested below.
        assertTrue(Host.awaitFile(new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3")));
        click(app, R.id.pl_chant);
        assertTrue(PlayerState.chantPlayer.isPlaying());
        assertTrue(PlayerState.chantPlayer.isLooping());
        assertEquals(View.VISIBLE, app.findViewById(R.id.chantWithSPFAB).getVisibility());
        click(app, R.id.chantWithSPFAB);
        assertEquals(View.VISIBLE, app.findViewById(R.id.chantWithSPController).getVisibility());
        app.onBackPressed();
        assertEquals(View.GONE, app.findViewById(R.id.chantWithSPController).getVisibility());
        // The content intent must reopen this activity, and onNewIntent brings the controller
        // back.
        Intent open = shadowOf(chantNotification(app).contentIntent).getSavedIntent();
        assertEquals(aWiFi.class.getName(), open.getComponent().getClassName());
        app.onNewIntent(open);
        assertEquals(View.VISIBLE, app.findViewById(R.id.chantWithSPController).getVisibility());

        Notification.Action[] actions = chantNotification(app).actions;
        int level = app.chantVolume;
        // Action 1 raises the volume by 10, capped at 100, and action 0 lowers it by 10; starting
        // from 50 this gives 60 and then 40, and starting from 95 it gives 100 and then 80.
        press(app, actions[1]);
        assertEquals(Math.min(100, level + 10), app.chantVolume);
        press(app, actions[0]);
        press(app, actions[0]);
        assertEquals(Math.min(100, level + 10) - 20, app.chantVolume);
        // The chant's volume is kept in SongActivity.volumes at index songs.size(), one past the
        // last song.
        assertEquals(app.chantVolume, (int) SongActivity.volumes.get(SongActivity.songs.size()));
        press(app, actions[2]);
        assertFalse(PlayerState.chantPlayer.isPlaying());
        click(app, R.id.playPauseChantWithSP);
        assertTrue(PlayerState.chantPlayer.isPlaying());
        // The notification is read again because it is rebuilt after pause and play; action 3 ends
        // the chant, its player and the notification.
        press(app, chantNotification(app).actions[3]);
        assertNull(PlayerState.chantPlayer);
        assertNull(chantNotification(app));
        assertEquals(View.GONE, app.findViewById(R.id.chantWithSPFAB).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.chantWithSPController).getVisibility());
        click(app, R.id.mahamantra);
        assertTrue(PlayerState.chantPlayer.isPlaying());
    }

    @Test
    public void chantWithoutItsFileAlerts() {
        aWiFi app = Host.start();
        Host.awaitFile(new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3"));
        // The file is removed only after the download has finished, so the click finds it missing
        // and must show an alert.
        new File(app.getFilesDir(), "srila_prabhupada_chanting.mp3").delete();
        click(app, R.id.pl_chant);
        assertNull(PlayerState.chantPlayer);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    static void choose(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener directly with the menu item at that position, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        Host.settle(300);
    }

    static String[] savedPrefs(ActivityController<aWiFi> controller) throws Exception {
        // Pausing makes the app write toBackup/prefs, so the fields are read from the file as it
        // stands after pause.
        controller.pause();
        return new String(Files.readAllBytes(new File(controller.get().getFilesDir(), "toBackup/prefs").toPath())).split(",");
    }

    @Test
    public void preferencePanelsAndSwitchesTakeEffectAndAreSaved() throws Exception {
        ActivityController<aWiFi> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        aWiFi app = controller.get();
        menu(app, R.id.preferences_btn);
        assertEquals(View.VISIBLE, app.prefsPanel.getVisibility());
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
        // Shake choice 2 sets the player's shake delay to 1000.
        assertEquals(1000, app.player.shakeDelay);
        click(app, R.id.audio_focus_mode);
        // Audio focus item 2 is the value later found at prefs[2].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(app, R.id.pref_notification_prabhupada_today);
        assertEquals("Notification with Alert Tone Active", ShadowToast.getTextOfLatestToast());
        ((EditText) app.findViewById(R.id.appShareTxt)).setText("Haribol @appUrl");
        app.onBackPressed();
        Host.settle(300);
        assertEquals(View.GONE, app.prefsPanel.getVisibility());
        menu(app, R.id.share_app);
        // The app replaces @appUrl with the URL padded by a space on each side, which gives the
        // double space after Haribol and the trailing space.
        assertEquals("Haribol  " + app.getString(R.string.app_url) + " ",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        String[] prefs = savedPrefs(controller);
        // The field is trimmed before comparing, while the others are compared as written.
        assertEquals("2", prefs[2].trim());
        assertEquals("Haribol @appUrl", prefs[6]);
        assertEquals("1", prefs[18]);
        // Fields 20 to 24 are compared as one joined string so their order is checked too.
        assertEquals("0,0,0,2,2", String.join(",", java.util.Arrays.copyOfRange(prefs, 20, 25)));
        // a new process of the app keeps the quick ball hidden
        assertEquals(View.GONE, Host.start().quickBallButton.getVisibility());
    }

    /** The device's media store, as the gallery and the tone picker hand their picks to the app. */
    public static class Media extends ContentProvider {
        /**
         * Static so that pick can set the answer before the app queries the provider instance
         * Robolectric created.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Answers every query, whatever the URI, with a single row whose first column is path,
            // so any picked content URI resolves to that file path.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * The media authority makes the resolver route this URI to the registered Media provider.
     */
    static final Uri PICKED = Uri.parse("content://media/external/7");

    /** Answers the started picker as it does: the gallery with a data URI, the tone picker with an extra. */
    static void pick(aWiFi app, String path, Intent result) {
        Media.path = path;
        // Takes the pending start-for-result request; receiveResult needs that same intent to
        // match the request code.
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, result);
        Host.settle(500);
    }

    @Test
    public void backgroundFromColourArtOrGalleryAndTheToneAreAppliedAndSaved() throws Exception {
        // Storage permissions are granted so that the gallery and tone paths are not stopped by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before launch so the app's queries under the media authority reach Media.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Media.class));
        ActivityController<aWiFi> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        aWiFi app = controller.get();
        menu(app, R.id.preferences_btn);
        click(app, R.id.pref_gen);
        click(app, R.id.setBackground);
        choose(0);
        assertEquals(View.VISIBLE, app.findViewById(R.id.colorPicker).getVisibility());
        ((SeekBar) app.findViewById(R.id.red)).setProgress(10);
        BaseActivity2.Settings set = BaseActivity2.settings;
        assertEquals(Color.argb(set.alpha, 10, set.backgroundGreen, set.backgroundBlue),
                ((ColorDrawable) app.findViewById(R.id.bg_arte).getBackground()).getColor());

        ImageView background = app.findViewById(R.id.bg_arte);
        click(app, R.id.setBackground);
        choose(1);
        GridView arts = app.findViewById(R.id.backgroundList);
        // Choosing art 2 is expected to set background_img.jpg as the background and to clear the
        // grid's adapter.
        arts.performItemClick(null, 2, 0);
        assertEquals(Uri.fromFile(new File(app.getFilesDir(), "background_img.jpg")).toString(), set.backgroundUri);
        assertNotNull(background.getDrawable());
        assertNull(arts.getAdapter());

        // The drawable is cleared so the later non-null check proves the gallery pick set a new
        // one.
        background.setImageDrawable(null);
        click(app, R.id.setBackground);
        choose(2);
        String picture = new File(app.getFilesDir(), "bg1.jpg").getPath();
        pick(app, picture, new Intent().setData(PICKED));
        // The path Media returns is stored as a file URI.
        assertEquals("file://" + picture, set.backgroundUri);
        assertNotNull(background.getDrawable());

        click(app, R.id.pref_notification);
        click(app, R.id.sp_not_sound);
        pick(app, "/system/media/audio/notifications/Om.ogg", new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, PICKED));
        // The button shows only the file name of the picked tone's path.
        assertEquals("Om.ogg", ((Button) app.findViewById(R.id.sp_not_sound)).getText().toString());

        String[] prefs = savedPrefs(controller);
        // Red, the background URI and the tone path are saved at fields 12, 15 and 17.
        assertEquals("10", prefs[12]);
        assertEquals("file://" + picture, prefs[15]);
        assertEquals("/system/media/audio/notifications/Om.ogg", prefs[17]);
    }
}
