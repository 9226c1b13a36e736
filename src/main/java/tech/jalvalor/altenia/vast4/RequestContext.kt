package tech.jalvalor.altenia.vast4

/**
 * Player and request values that fill the VAST macros of tracking and error URLs. A null value
 * makes MacroUtils use its placeholder for that macro.
 */
data class RequestContext(
    var transactionId: String? = null,
    var placementType: Int? = null,
    var playerState: String? = null,
    var videoSize: String? = null,
    var mediaUrl: String? = null,
    var clickPosition: String? = null,
    var errorCode: Int? = null,
    var reason: Int? = null,
    /** The creative's universal ad ids, comma-joined (the rewarded ad records them). */
    var universalAdIds: String? = null,
) {
    /** A copy carrying [code] as its error code; this context is left as it is. */
    fun withErrorCode(code: Int): RequestContext = copy(errorCode = code)
}

typealias VastMacros = RequestContext
