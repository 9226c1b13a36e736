package app.vast

/** XML structure or syntax is invalid. */
data class MalformedXml(
    val source: String,
    val reason: String,
    val cause: Throwable?,
) : AdResult()
