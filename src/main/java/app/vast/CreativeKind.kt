package app.vast

/** The required attribute of CompanionAds. */
enum class CreativeKind {
    ALL,
    ANY,
    NONE,
}
