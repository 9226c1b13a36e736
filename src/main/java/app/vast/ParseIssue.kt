package app.vast

/** A problem met while parsing a VAST document. */
sealed class ParseIssue(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
