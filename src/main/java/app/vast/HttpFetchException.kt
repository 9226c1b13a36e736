package app.vast

/** Network or HTTP error encountered while fetching a URL. */
class HttpFetchException(
    val url: String,
    val httpStatus: Int?,
    cause: Throwable?,
) : Exception("Failed to fetch $url" + httpStatus?.let { " (HTTP $it)" }.orEmpty(), cause)
