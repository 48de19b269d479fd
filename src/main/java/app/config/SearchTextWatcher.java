/*
 * Filters the activity's searchItems as the search box changes: each non-blank query, trimmed,
 * rebuilds filteredItems from the titles that contain it ignoring case and attaches a new
 * ResultsAdapter, while an emptied box removes the adapter.
 */
package app.config;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.mayank.srilaprabhupadavani.R;

public class SearchTextWatcher implements TextWatcher {
    public final InitRunnable owner;

    public SearchTextWatcher(InitRunnable initRunnable) {
        this.owner = initRunnable;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (((EditText) this.owner.activity.findViewById(R.id.search_view)).getText().length() == 0) {
            this.owner.activity.searchList.setAdapter(null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // A blank query leaves filteredItems and the adapter as they were; afterTextChanged clears
        // the list only once the text is fully empty, so a box holding only spaces keeps the old
        // results.
        this.owner.activity.searchQuery = charSequence.toString().trim();
        if (!this.owner.activity.searchQuery.trim().isEmpty()) {
            this.owner.activity.filteredItems.clear();
            int matchCount = 0;
            for (BaseActivity2.SearchItem item : this.owner.activity.searchItems) {
                if (!item.title.trim().toLowerCase().contains(this.owner.activity.searchQuery.trim().toLowerCase())) continue;
                this.owner.activity.filteredItems.add(item);
                if (matchCount > this.owner.activity.maxResults) break;
                matchCount++;
            }
            this.owner.activity.searchList.setAdapter(this.owner.activity.new ResultsAdapter());
        }
    }
}
