package app.vast

/** An ad could not be resolved. */
data class AdResolutionFailed(
    val adId: String?,
    val cause: Throwable,
) : AdResult()
