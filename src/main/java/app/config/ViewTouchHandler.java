/*
 * Lets a view's touches reach BaseActivity2.disallowParentIntercept through one shared instance
 * without consuming them.
 */
package app.config;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shared stateless instance that routes touches to BaseActivity2.disallowParentIntercept.
 */
public final class ViewTouchHandler implements View.OnTouchListener {
    public static final ViewTouchHandler INSTANCE = new ViewTouchHandler();

    private ViewTouchHandler() { }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        BaseActivity2.disallowParentIntercept(view, motionEvent);
        // Returning false leaves the event for the view's own handling after the call.
        return false;
    }
}
