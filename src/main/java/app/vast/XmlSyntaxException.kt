package app.vast

/** XML syntax or structural problem. */
class XmlSyntaxException(message: String, cause: Throwable?) :
    ParseIssue(message, cause)
