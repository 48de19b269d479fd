package app.config;

import android.view.MenuItem;

/**
 * Same behaviour as NoOpExpandListener: expand and collapse are both suppressed, and the
 * constructor ignores its activity.
 */
public class NoOpExpandListenerAlt implements MenuItem.OnActionExpandListener {
    public NoOpExpandListenerAlt(BaseActivity2 baseActivity2) { }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) { return false; }
    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) { return false; }
}
