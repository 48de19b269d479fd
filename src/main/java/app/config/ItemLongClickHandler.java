/*
 * Forwards list long presses, with their position and id, to BaseActivity2.openItemMenu through
 * one shared instance and always consumes them.
 */
package app.config;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shared stateless instance that routes long clicks to BaseActivity2.openItemMenu.
 */
public final class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
    public static final ItemLongClickHandler INSTANCE = new ItemLongClickHandler();

    private ItemLongClickHandler() { }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        BaseActivity2.openItemMenu(adapterView, view, position, id);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
