/*
 * Popup-menu listener that passes the chosen item, together with the view the menu belongs to, to
 * BaseActivity2.onNoisyActionSelected.
 */
package app.config;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public final class PopupMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    private final View anchorView;

    public PopupMenuClickListener(View view) {
        this.anchorView = view;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        BaseActivity2.onNoisyActionSelected(anchorView, menuItem);
        // Returning false leaves the click unconsumed as far as the menu is concerned.
        return false;
    }
}
