package unnamed;

/**
 * Settings of a decoration: level, duration in ms, transition and effects.
 */
interface DecorationOptions {
    void setLevel(int level);

    void setDuration(long duration);

    void setTransition(TransitionEffect transition);

    void addEffect(ShadowEffect effect);
}
