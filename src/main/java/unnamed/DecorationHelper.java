package unnamed;

import android.view.ViewGroup;

/**
 * Applies decoration options to a decor view. The project defines no drawing for the transition
 * and shadow effects, so nothing is changed on the view.
 */
class DecorationHelper {
    static void apply(ViewGroup decorView, DecorationOptions options) {
    }
}
