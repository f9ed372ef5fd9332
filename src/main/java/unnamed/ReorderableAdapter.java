package unnamed;

/**
 * Implemented by adapters whose items can be moved
 */
public interface ReorderableAdapter {
    int getColumnCount();
    /**
     * Positions are list indexes; targetPosition is where the item ends up.
     */
    void onItemMove(int initialPosition, int targetPosition);
    boolean canMoveItem(int position);
}
