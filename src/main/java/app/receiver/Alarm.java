package app.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import com.mayank.srilaprabhupadavani.R;

import java.io.File;
import java.util.Calendar;

import app.config.BaseActivity2;

/**
 * Sets the daily alarms and, when one fires, shows the quote of the day as a notification.
 */
public class Alarm extends BroadcastReceiver {

    /**
     * Sets the daily alarm called name at the given minute after midnight; id tells the alarms
     * and their notifications apart.
     */
    public void schedule(Context context, String name, int id, int minutes) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A minute already past today rings first tomorrow.
        if (time.getTimeInMillis() <= System.currentTimeMillis()) time.add(Calendar.DAY_OF_MONTH, 1);
        Intent intent = new Intent(context, Alarm.class).setAction(name).putExtra("id", id);
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
    }

    /**
     * Reminder which (0 or 1) rings daily at the second time of the settings, with id which + 1.
     */
    public void scheduleReminder(Context context, int which) {
        schedule(context, "reminder" + which, which + 1, BaseActivity2.settings.reminderMinutes);
    }

    /**
     * settings.notificationMode is the notification mode: 0 shows nothing, 1 a silent notification, 2 one
     * with the tone in settings.notificationTone (the default notification tone when none is chosen).
     * The picture is the day's quote image, when it has been downloaded.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AutoStart.loadSettings(context);
        BaseActivity2.Settings settings = BaseActivity2.settings;
        if (settings.notificationMode == 0) return;
        Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.sp)
                .setContentTitle("Srila Prabhupada Today")
                .setContentText("The quote of the day")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        File quote = new File(context.getFilesDir(), DateFormat.format("MMMM_dd", Calendar.getInstance().getTime()) + ".png");
        Bitmap picture = quote.exists() ? BitmapFactory.decodeFile(quote.getPath()) : null;
        if (picture != null)
            builder.setLargeIcon(picture).setStyle(new Notification.BigPictureStyle().bigPicture(picture));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The tone is played below, so the channel itself is silent.
            NotificationChannel channel = new NotificationChannel("spQuoteNotification", "Quote of the Day", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder.setChannelId("spQuoteNotification");
        }
        manager.notify(intent.getAction(), intent.getIntExtra("id", 0), builder.build());
        if (settings.notificationMode == 2) {
            Uri tone = settings.notificationTone.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    : Uri.fromFile(new File(settings.notificationTone));
            Ringtone ringtone = RingtoneManager.getRingtone(context, tone);
            if (ringtone != null) ringtone.play();
        }
    }
}
