/*
 * Turns touches in edit mode into drag reordering. startEditMode sets the flag and records the
 * pressed cell. Each ACTION_MOVE over a different movable cell asks the adapter to move the item
 * from the tracked position to the cell under the finger, tells the listener, and then tracks the
 * new cell. Up or cancel clears the tracked position. Outside edit mode, touches go to GridView
 * unchanged. The adapter must be a ReorderableAdapter, because setAdapter and onTouchEvent both
 * cast to it.
 */
package com.lanvelix.iot.ccs.core.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

import unnamed.ReorderableAdapter;

/**
 * GridView whose items can be reordered. In edit mode a drag moves the dragged item through the
 * adapter's onItemMove each time it crosses another item. The adapter's getColumnCount gives the
 * number of columns.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDragListener dragListener;
    private boolean editMode;
    /**
     * Position of the dragged item, or INVALID_POSITION when no drag is in progress. It is updated
     * after each move, so the next move starts from where the item now sits.
     */
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter type throws ClassCastException here.
        setNumColumns(((ReorderableAdapter) adapter).getColumnCount());
    }

    public void setOnDragListener(OnDragListener listener) {
        this.dragListener = listener;
    }

    public void startEditMode(int position) {
        editMode = true;
        startDrag(position);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
    }

    /**
     * The position is stored even when invalid, which leaves no drag active. The listener is only
     * told about real cells.
     */
    private void startDrag(int position) {
        dragPosition = position;
        if (position != INVALID_POSITION && dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode) {
            return super.onTouchEvent(event);
        }
        // Computed once for every action. It is INVALID_POSITION when the point falls between or
        // outside cells.
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(position);
                break;
            case MotionEvent.ACTION_MOVE:
                ReorderableAdapter adapter = (ReorderableAdapter) getAdapter();
                // Example: dragging from cell 2 over cell 3 calls onItemMove(2, 3) and sets
                // dragPosition to 3. Staying over cell 3 then does nothing until the finger
                // reaches another cell.
                if (dragPosition != INVALID_POSITION && position != INVALID_POSITION
                        && position != dragPosition && adapter.canMoveItem(position)) {
                    adapter.onItemMove(dragPosition, position);
                    if (dragListener != null) {
                        dragListener.onDragPositionsChanged(dragPosition, position);
                    }
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
        }
        // Consuming every event in edit mode keeps GridView from scrolling or clicking while an
        // item is dragged.
        return true;
    }
}
