package app.config;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shared stateless instance for the volume controls: a drag there stays with the controls, as the
 * parent is told not to intercept it.
 */
public final class VolumeControlsTouchHandler implements View.OnTouchListener {
    public static final VolumeControlsTouchHandler INSTANCE = new VolumeControlsTouchHandler();

    private VolumeControlsTouchHandler() { }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return BaseActivity2.disallowParentIntercept(view, motionEvent);
    }
}
