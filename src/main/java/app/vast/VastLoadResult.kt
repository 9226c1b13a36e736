package app.vast

/** Aggregate result of loading a VAST response. */
data class VastLoadResult(
    val ads: List<ResolvedVastAd>,
    val errors: List<AdResult>,
)
