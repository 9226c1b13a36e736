package app.vast

/** Maps a parse exception to the matching failure result. */
fun ParseIssue.toVastFailure(source: String): AdResult =
    when (this) {
        is XmlSyntaxException -> MalformedXml(source, message ?: "malformed xml", cause)
        is MissingFieldException -> MissingFieldResult(source, fieldName, context)
        is EmptyInputException -> EmptyInput(source)
        is UnexpectedParseException -> UnexpectedParseError(source, cause ?: this)
    }
