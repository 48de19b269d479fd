/*
 * Repeats a one-second seek in the given direction every 50 ms, re-posting itself on the view
 * while the owning SeekTouchListener's isHolding stays true.
 */
package app.config;

import android.view.View;

import app.receiver.PlayerState;

public class HoldSeekRunnable implements Runnable {
    public final int direction;
    public final View view;
    public final SeekTouchListener owner;

    public HoldSeekRunnable(SeekTouchListener seekTouchListener, int direction, View view) {
        this.owner = seekTouchListener;
        this.direction = direction;
        this.view = view;
    }

    @Override
    public void run() {
        int seekPos = PlayerState.mediaPlayer.getCurrentPosition() + 1000 * direction;
        PlayerState.mediaPlayer.seekTo(seekPos);
        if (owner.isHolding) {
            // The chain ends at the first run that finds isHolding false, so one more step can
            // follow a release.
            this.view.postDelayed(this, 50);
        }
    }
}
