/*
 * Drives the app under Robolectric to check the day's picture screen and its shares, and the daily
 * quote alarm from the time picker through the fired intent to the posted notification. Each test
 * starts the app through Host and acts through ChantPrefsTest's click, menu and deliver helpers.
 * Results are read back from the shadow alarm and notification managers. The alarm tests share
 * static state: BaseActivity2.settings holds the notification mode and quote minutes. savedPrefs
 * persists those settings before Host.freshProcess simulates a restart, and a captured alarm
 * intent is then replayed to see what the new process does with it.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TimePicker;
import app.config.BaseActivity2;
import app.receiver.Alarm;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import v.aWiFi;

/** The day's quote: its screen and its shares; the daily quote notification and its alarm. */
@RunWith(RobolectricTestRunner.class)
public class QuoteAlarmTest {
    /**
     * Runs once after every test of the class, so the content server started through Host does not
     * outlive the class.
     */
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    /**
     * Builds the file name today's picture is expected under: the full month name, an underscore
     * and the two-digit day, formatted in the default locale from the current clock, then ".png".
     */
    static String todaysPicture() {
        return DateFormat.format("MMMM_dd", Calendar.getInstance().getTime()) + ".png";
    }

    @Test
    public void quoteScreenShowsTheDaysPictureAndSharesIt() throws Exception {
        aWiFi app = Host.start();
        // The quote screen and the share stream below both need the picture to exist, so the test
        // waits for it first.
        assertTrue(Host.awaitFile(new File(app.getFilesDir(), todaysPicture())));
        ChantPrefsTest.click(app, R.id.prabhupada_today);
        // Robolectric only records the start, so the recorded intent is used to build the quote
        // activity by hand; setup() runs create, start and resume so the content view holds the
        // image.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(sQuote.class.getName(), started.getComponent().getClassName());
        sQuote quote = Robolectric.buildActivity(sQuote.class, started).setup().get();
        assertNotNull(((ImageView) shadowOf(quote).getContentView()).getDrawable());

        ChantPrefsTest.click(app, R.id.prabhupada_str);
        // The share goes through a chooser, so the send intent itself is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the app's own authority naming the picture, and
        // reading it through the resolver must give the same bytes as the stored file.
        assertEquals(Uri.parse("content://" + app.authority + "/" + todaysPicture()), picture);
        try (InputStream in = app.getContentResolver().openInputStream(picture)) {
            assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), todaysPicture()).toPath()), in.readAllBytes());
        }

        ChantPrefsTest.click(app, R.id.send_daily_nectar);
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.app_url)));
    }

    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads the notification under tag "spQuoteNotification" and id 0, the same pair the alarm is
     * scheduled with; null when none is showing.
     */
    static Notification quoteNotification(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("spQuoteNotification", 0);
    }

    @Test
    public void quoteTimeSetsTheDailyAlarmWhichNotifiesAndABootSetsItAgain() throws Exception {
        ActivityController<aWiFi> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        aWiFi app = controller.get();
        ChantPrefsTest.menu(app, R.id.preferences_btn);
        ChantPrefsTest.click(app, R.id.pref_notification);
        // The first click on the time button shows the picker and the second, after the hour and
        // minute are set, confirms it and schedules the alarm.
        ChantPrefsTest.click(app, R.id.sp_time);
        TimePicker picker = app.findViewById(R.id.sp_time_picker);
        picker.setHour(19);
        picker.setMinute(5);
        ChantPrefsTest.click(app, R.id.sp_time);
        // 19:05 is shown in 12-hour form on the button.
        assertEquals("07:05 PM", ((Button) app.findViewById(R.id.sp_time)).getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(app).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Compares minutes of the day: 19 * 60 + 5 = 1145, whichever date the alarm falls on.
        assertEquals(19 * 60 + 5, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // If 19:05 has already passed today, the trigger must be tomorrow at that time, never in
        // the past.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // The notification uses the picture as its large icon, so it has to be on disk before the
        // alarm is fired.
        Host.awaitFile(new File(app.getFilesDir(), todaysPicture()));
        // getSavedIntent gives the broadcast held in the PendingIntent; delivering it runs the
        // receiver as if the alarm rang.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        ChantPrefsTest.deliver(app, fired);
        assertNotNull(quoteNotification(app).getLargeIcon());

        // The settings are saved before the restart so that the boot broadcast can rebuild the
        // alarm, and reload quoteMinutes, from storage alone.
        ChantPrefsTest.savedPrefs(controller);
        Host.freshProcess();
        ChantPrefsTest.deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarm = alarms(app).getNextScheduledAlarm();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(19 * 60 + 5, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(19 * 60 + 5, BaseActivity2.settings.quoteMinutes);
    }

    @Test
    public void theAlarmInANewProcessKeepsTheSavedNotificationOff() throws Exception {
        ActivityController<aWiFi> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        aWiFi app = controller.get();
        ChantPrefsTest.menu(app, R.id.preferences_btn);
        ChantPrefsTest.click(app, R.id.pref_notification);
        // the mode goes from 1 to 2 to 0, "Notification Off"; then a quote time sets the alarm
        ChantPrefsTest.click(app, R.id.pref_notification_prabhupada_today);
        ChantPrefsTest.click(app, R.id.pref_notification_prabhupada_today);
        // Opening and confirming the picker at its default time is only needed to get an alarm
        // scheduled.
        ChantPrefsTest.click(app, R.id.sp_time);
        ChantPrefsTest.click(app, R.id.sp_time);
        // The intent is captured before the restart so it can be replayed in the new process.
        Intent fired = shadowOf(alarms(app).getNextScheduledAlarm().operation).getSavedIntent();
        ChantPrefsTest.savedPrefs(controller);
        Host.freshProcess();
        ChantPrefsTest.deliver(app, fired);
        assertNull(quoteNotification(app));
    }

    @Test
    public void aMinuteAlreadyPastRingsTomorrowAndTheModeDecidesTheNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh Settings object keeps static state from earlier tests out; the mode is set
        // explicitly below.
        BaseActivity2.settings = new BaseActivity2.Settings();
        Calendar now = Calendar.getInstance();
        // (minutes now + 1439) % 1440 is the minute just before the current one, wrapping at
        // midnight: at 00:00 it gives 1439, i.e. 23:59. That minute has passed, so the trigger
        // must land within the next day.
        new Alarm().schedule(context, "spQuoteNotification", 0, (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 1439) % 1440);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(context).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > now.getTimeInMillis());
        assertTrue(alarm.triggerAtTime <= now.getTimeInMillis() + AlarmManager.INTERVAL_DAY);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The same fired intent is delivered twice: mode 0 posts nothing, mode 2 posts the
        // notification.
        BaseActivity2.settings.notificationMode = 0;
        ChantPrefsTest.deliver(context, fired);
        assertNull(quoteNotification(context));
        BaseActivity2.settings.notificationMode = 2;
        ChantPrefsTest.deliver(context, fired);
        assertNotNull(quoteNotification(context));
    }
}
