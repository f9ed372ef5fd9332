/*
 * Backs a reorderable list with its own list of the given items, each given a stable id through
 * StableIdAdapter before it is stored. A move reorders that list with ViewUtils.moveListItem,
 * passes the new order and the context to PreferenceStore.setLocationPosition, then tells attached
 * views to refresh. Subclasses supply the views.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ReorderableListAdapter extends StableIdAdapter {

    private Context context;
    private ArrayList<Object> items = new ArrayList<>();
    private int columnCount;

    public ReorderableListAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        // Ids are registered before the list is filled, so the first item gets id 0, the second 1,
        // and so on.
        addItems(items);
    }

    private void addItems(List<?> items) {
        registerItems(items);
        this.items.addAll(items);
    }

    @Override
    public int getColumnCount() {
        return this.columnCount;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // A target at or past the end is ignored, with no save and no refresh; with 3 items,
        // toPosition 3 does nothing.
        if(toPosition < getCount()) {
            ViewUtils.moveListItem(items, fromPosition, toPosition);
            PreferenceStore.setLocationPosition(getContext(), items);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean canMoveItem(int position) {
        return true;
    }

    protected Context getContext() {
        return this.context;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

}
