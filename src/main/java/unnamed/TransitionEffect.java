package unnamed;

/**
 * Transition of a decoration (DefaultDecorator); it has no settings.
 */
class TransitionEffect {
}
