/*
 * On boot, the receiver restores the saved alarm settings into the shared static
 * BaseActivity2.settings and then reschedules alarms from them. loadSettings must run before any
 * scheduling call, because each call reads those settings. The quote notification is always
 * rescheduled with quoteMinutes. The two reminders are scheduled only when their settings flags
 * are 0.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.BaseActivity2;
import app.config.SongActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AutoStart extends BroadcastReceiver {
    public Alarm alarm = new Alarm();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // If the songs list is not empty, loadSettings reads nothing and the settings already
            // in memory are used.
            loadSettings(context);
            // always sets the alarm after reboot
            alarm.schedule(context, "spQuoteNotification", 0, BaseActivity2.settings.quoteMinutes);
            // A reminderOff value of 0 schedules reminder 1, and a notificationMode value of 0
            // schedules reminder 0; both can be scheduled on the same boot.
            if (BaseActivity2.settings.reminderOff == 0) {
                alarm.scheduleReminder(context, 1);
            }
            if (BaseActivity2.settings.notificationMode == 0) {
                alarm.scheduleReminder(context, 0);
            }
        }
    }

    /** Reads the alarms' settings from the saved prefs: at boot, and when an alarm wakes a new process. */
    static void loadSettings(Context context) {
        // The prefs file holds one comma-separated record under the app's private files directory.
        File file = new File(context.getFilesDir(), "toBackup/prefs");
        // settings are only loaded from the prefs file when the app's data is not in memory
        if (SongActivity.songs.isEmpty()) {
            try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                StringBuilder builder = new StringBuilder();
                String inputString;
                while ((inputString = inputReader.readLine()) != null) {
                    builder.append(inputString).append("\n");
                }
                // Padding every comma with spaces and then trimming each field works like this:
                // "0,30" becomes "0 , 30\n", splits into "0 " and " 30\n", and trims to 0 and 30.
                String[] fields = builder.toString().replaceAll(",", " , ").split(",");
                // Fields 0 to 3 must be integers. Only IOException is caught, so a missing or
                // non-numeric field here throws out of this method.
                BaseActivity2.settings.reminderOff = Integer.parseInt(fields[0].trim());
                BaseActivity2.settings.reminderMinutes = Integer.parseInt(fields[1].trim());
                BaseActivity2.settings.notificationMode = Integer.parseInt(fields[2].trim());
                BaseActivity2.settings.quoteMinutes = Integer.parseInt(fields[3].trim());
                // The tone fields are read only when there are at least 18 fields; otherwise
                // alarmUri and notificationTone keep their current values.
                if (fields.length > 17) {
                    BaseActivity2.settings.alarmUri = fields[16].trim();
                    BaseActivity2.settings.notificationTone = fields[17].trim();
                }
            } catch (IOException e) {
                // A missing file raises FileNotFoundException, which is an IOException, so the
                // trace is printed and the settings stay unchanged.
                e.printStackTrace();
            }
        }
    }
}
