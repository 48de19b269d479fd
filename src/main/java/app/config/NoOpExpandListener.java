/*
 * Action-view expand listener that ignores its activity argument and refuses both expanding and
 * collapsing by returning false.
 */
package app.config;

import android.view.MenuItem;

public class NoOpExpandListener implements MenuItem.OnActionExpandListener {

    public NoOpExpandListener(BaseActivity2 baseActivity2) { }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) { return false; }
    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) { return false; }
}
