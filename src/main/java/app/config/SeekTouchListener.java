/*
 * Touch listener for the forward and revert buttons: a press jumps 10 seconds, then
 * HoldSeekRunnable keeps stepping one second every 50 ms until release or cancel clears isHolding.
 */
package app.config;

import android.view.MotionEvent;
import android.view.View;

import com.mayank.srilaprabhupadavani.R;

import app.receiver.PlayerState;

public class SeekTouchListener implements View.OnTouchListener {
    public boolean isHolding;
    public final BaseActivity2 activity;

    public SeekTouchListener(BaseActivity2 baseActivity2) {
        this.activity = baseActivity2;
        this.isHolding = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int direction = view.getId() == R.id.forward ? 1 : -1;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The 10-second jump is skipped while isHolding is still set.
            if (!isHolding) PlayerState.mediaPlayer.seekTo(PlayerState.mediaPlayer.getCurrentPosition() + 10000 * direction);
            isHolding = true;
            this.activity.runOnUiThread(new HoldSeekRunnable(this, direction, view));
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) isHolding = false;
        // Returning true claims the gesture, so the up or cancel event that ends the hold arrives
        // here.
        return true;
    }
}
