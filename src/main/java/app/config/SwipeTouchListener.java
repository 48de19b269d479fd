package app.config;

import android.view.MotionEvent;
import android.view.View;

/**
 * The activity's swipe listener. No view is given it yet; returning false leaves every touch to
 * the view.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    public final BaseActivity2 activity;

    public SwipeTouchListener(BaseActivity2 baseActivity2) {
        this.activity = baseActivity2;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
