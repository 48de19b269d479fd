package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.BaseActivity;
import app.config.BaseActivity2;
import app.config.SongActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class AutoStart extends BroadcastReceiver {
    public Alarm alarm = new Alarm();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            File file = new File(BaseActivity.filesDir, "prefs");
            // settings are only loaded from the prefs file when the app's data is not in memory
            if (SongActivity.songs.isEmpty()) {
                try {
                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(context.openFileInput(file.getName())));
                    StringBuilder builder = new StringBuilder();
                    String inputString;
                    while ((inputString = inputReader.readLine()) != null) {
                        builder.append(inputString).append("\n");
                    }
                    // Padding commas with spaces keeps trailing empty fields, which split would
                    // otherwise drop; trim removes the padding and the newline.
                    String[] te = builder.toString().replaceAll(",", " , ").split(",");
                    // Fewer than four fields or a non-number throws an exception that is not
                    // caught, because only IOException is.
                    BaseActivity2.settings.firstSetting = Integer.parseInt(te[0].trim());
                    BaseActivity2.settings.secondSetting = Integer.parseInt(te[1].trim());
                    BaseActivity2.settings.thirdSetting = Integer.parseInt(te[2].trim());
                    BaseActivity2.settings.interval = Integer.parseInt(te[3].trim());
                    // Both texts are read only when the file has at least 18 fields.
                    if (te.length > 17) {
                        BaseActivity2.settings.firstText = te[16].trim();
                        BaseActivity2.settings.secondText = te[17].trim();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // always sets the alarm after reboot
            alarm.scheduleNotification(context, "spQuoteNotification", 0, BaseActivity2.settings.interval);
            // A setting of 0 turns its reminder on. The first setting schedules reminder 1 and the
            // third schedules reminder 0.
            if (BaseActivity2.settings.firstSetting == 0) {
                alarm.scheduleReminder(context, 1);
            }
            if (BaseActivity2.settings.thirdSetting == 0) {
                alarm.scheduleReminder(context, 0);
            }
        }
    }
}
