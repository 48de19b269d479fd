/*
 * Refreshes the seek bar from the media player once per second: when the player is prepared it
 * sets the bar's maximum and the duration text from getDuration, then the progress from the
 * current position. It re-posts itself only while playing, so a stopped chain restarts only when
 * run is called again.
 */
package app.config;

import android.widget.TextView;

import com.mayank.srilaprabhupadavani.R;

import app.receiver.PlayerState;

public class ProgressUpdater implements Runnable {
    public final BaseActivity2 activity;

    public ProgressUpdater(BaseActivity2 baseActivity2) {
        this.activity = baseActivity2;
    }

    @Override
    public void run() {
        // mediaPlayer is dereferenced without a null check, so it must exist before this runs.
        if (PlayerState.mediaPlayer.prepared) {
            long duration = PlayerState.mediaPlayer.getDuration();
            TextView durationView;
            if (duration > 0) {
                this.activity.seekBar.setMax((int) (duration / 1000));
                this.activity.seekBar.setProgress(0);
                // A duration of 3725000 ms gives a maximum of 3725 and the text 01:02:05.
                long s = (duration / 1000);
                long m = s / 60;
                long h = m / 60;
                s = s % 60;
                m = m % 60;
                String stringHrs = "";
                if (h == 0) stringHrs += "  ";
                else stringHrs += (h > 9 ? h : "0" + h) + ":";
                String stringMins = stringHrs + (m > 9 ? m : "0" + m) + ":";
                String stringSecs = stringMins + (s > 9 ? s : "0" + s);
                durationView = this.activity.findViewById(R.id.duration);
                if (durationView != null) durationView.setText(stringSecs);
            }
            int current = PlayerState.mediaPlayer.getCurrentPosition() / 1000;
            activity.seekBar.setProgress(current);
        }
        if (PlayerState.mediaPlayer.isPlaying()) {
            activity.seekBar.postDelayed(this, 1000);
        }
    }
}
