package app.vast

/** Missing required field in VAST. */
class MissingFieldException(val fieldName: String, val context: String) :
    ParseIssue("Required field '$fieldName' missing inside <$context>")
