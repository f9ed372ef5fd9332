/*
 * Static helpers for half the laid-out size of a view and for moving one list element.
 */
package unnamed;

import android.view.View;

import java.util.List;

/**
 * Class containing utility methods
 */
public class ViewUtils {
    public static float getHalfHeight(View view) {
        // Integer division happens before the float conversion, so a height of 7 gives 3.0.
        return Math.abs((view.getBottom() - view.getTop()) / 2);
    }

    public static float getHalfWidth(View view) {
        return Math.abs((view.getRight() - view.getLeft()) / 2);
    }

    /**
     * The target index applies to the list after removal, so moving 0 to 2 in [a,b,c] gives
     * [b,c,a].
     */
    public static void moveListItem(List list, int initialPosition, int targetPosition) {
        Object element = list.remove(initialPosition);
        list.add(targetPosition, element);
    }
}
