package unnamed;

/**
 * Shadow effect of a decoration (DefaultDecorator); it has no settings.
 */
class ShadowEffect {
}
