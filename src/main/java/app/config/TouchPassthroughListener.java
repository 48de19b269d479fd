/*
 * Single shared touch listener that passes each touch to InitRunnable.flashOnTouch and returns
 * false, so the view still handles the event itself.
 */
package app.config;

import android.view.MotionEvent;
import android.view.View;

public final class TouchPassthroughListener implements View.OnTouchListener {
    public static final TouchPassthroughListener instance = new TouchPassthroughListener();

    private TouchPassthroughListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        InitRunnable.flashOnTouch(view, motionEvent);
        return false;
    }
}
