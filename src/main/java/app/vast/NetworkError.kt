/*
 * The AdResult for a failed request, holding the URL, an optional HTTP status code and the cause.
 */
package app.vast

data class NetworkError(
    val url: String,
    val httpCode: Int?,
    val cause: Throwable?
) : AdResult()
