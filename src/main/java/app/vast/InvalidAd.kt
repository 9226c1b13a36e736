package app.vast

/** Ad structure is invalid. */
data class InvalidAd(
    val adId: String?,
) : AdResult()
