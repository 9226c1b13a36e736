package app.vast

/** No VAST response document could be obtained. */
data class EmptyVastResponse(
    val source: String,
) : AdResult()
