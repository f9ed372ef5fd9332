/*
 * Mutable holder of decoration settings. The setters overwrite level, duration and transition,
 * while addEffect appends, so effects accumulate in call order and duplicates are kept. The fields
 * are package-private, so readers in the package access them directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

class DecorationOptionsImpl implements DecorationOptions {
    int level;
    long duration;
    TransitionEffect transition;
    final List<ShadowEffect> effects = new ArrayList<>();

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setTransition(TransitionEffect transition) {
        this.transition = transition;
    }

    @Override
    public void addEffect(ShadowEffect effect) {
        effects.add(effect);
    }
}
