package app.vast

/** The adType attribute of an Ad. */
enum class AdType {
    VIDEO,
    AUDIO,
    HYBRID,
}
