package app.vast

/** Any other failure while parsing, wrapping the throwable that caused it. */
class UnexpectedParseException(message: String, cause: Throwable?) : ParseIssue(message, cause)

typealias VastTrackingD = UnexpectedParseException
