package unnamed;

import android.view.ViewGroup;

/**
 * A decoration applied to a window's decor view (DefaultDecorator).
 */
abstract class BaseDecorator {
    abstract void applyTo(ViewGroup decorView);
}
