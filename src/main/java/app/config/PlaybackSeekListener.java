/*
 * Seek bar listener, working in seconds, that seeks the media player only for user drags and, for
 * any progress change, writes the position as text into the progress view of its InitRunnable's
 * activity.
 */
package app.config;

import android.widget.SeekBar;
import android.widget.TextView;

import com.mayank.srilaprabhupadavani.R;

import app.receiver.PlayerState;

public class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final InitRunnable owner;

    public PlaybackSeekListener(InitRunnable initRunnable) {
        this.owner = initRunnable;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (PlayerState.mediaPlayer != null && fromUser) {
            PlayerState.mediaPlayer.seekTo(progress * 1000);
        }
        // Progress is in seconds: 3725 gives hours 1, minutes 2, seconds 5 and the text 01:02:05,
        // while 125 gives two leading spaces then 02:05.
        int hours = progress / 60;
        hours = hours / 60;
        int seconds = progress % 60;
        int minutes = progress / 60 % 60;
        String stringHrs = "";
        if (hours == 0) stringHrs += "  ";
        else stringHrs += (hours > 9 ? hours : "0" + hours) + ":";
        String stringMins = stringHrs + (minutes > 9 ? minutes : "0" + minutes) + ":";
        String stringSecs = stringMins + (seconds > 9 ? seconds : "0" + seconds);
        ((TextView) owner.activity.findViewById(R.id.progress)).setText(stringSecs);
    }
}
