/*
 * Applies a fixed decoration setup to a window's decor view: level 0, duration 115, a
 * TransitionEffect and one ShadowEffect, all set once in the constructor and handed to
 * DecorationHelper on each applyTo call.
 */
package unnamed;

import android.view.ViewGroup;

public class DefaultDecorator extends BaseDecorator {
    final private DecorationOptions config = new DecorationOptionsImpl();

    public DefaultDecorator() {
        config.setLevel(0);
        config.setDuration(115L);
        config.setTransition(new TransitionEffect());
        config.addEffect(new ShadowEffect());
    }

    @Override
    void applyTo(ViewGroup decorView) {
        DecorationHelper.apply(decorView, this.config);
    }
}
