/*
 * Numbers each registered item from a counter and looks the number up by item, not by position, so
 * ids follow items through reordering: with A, B, C registered, moving C to the front makes
 * getItemId(0) return 2.
 */
package unnamed;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public abstract class StableIdAdapter extends BaseAdapter implements ReorderableAdapter {

    private int nextStableId = 0;
    private HashMap<Object, Integer> stableIds = new HashMap<>();

    protected void registerItem(Object item) {
        // Equal items share one key, so a later id replaces the earlier one.
        this.stableIds.put(item, this.nextStableId++);
    }

    protected void registerItems(List<?> items) {
        for (Object item : items) {
            registerItem(item);
        }
    }

    @Override
    public final long getItemId(int position) {
        if (0 <= position && position < stableIds.size()) {
            return stableIds.get(getItem(position));
        } else {
            return -1;
        }
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

}
