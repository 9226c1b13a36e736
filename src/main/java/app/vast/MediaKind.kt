package app.vast

/** The renderingMode attribute of a Companion. */
enum class MediaKind {
    DEFAULT,
    END_CARD,
    CONCURRENT,
}
