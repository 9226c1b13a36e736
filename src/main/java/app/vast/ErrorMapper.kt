/*
 * Converts a ParseIssue into the matching AdResult failure, keeping the given source.
 */
package app.vast

/**
 * A missing syntax message falls back to "malformed xml", and an unexpected issue with no cause
 * becomes its own cause.
 */
object ErrorMapper {
    /** Maps a parse exception to the matching failure result. */
    fun toVastFailure(issue: ParseIssue, source: String): AdResult =
        when (issue) {
            is XmlSyntaxException -> MalformedXml(source, issue.message ?: "malformed xml", issue.cause)
            is MissingFieldException -> MissingFieldResult(source, issue.fieldName, issue.context)
            is EmptyInputException -> EmptyInput(source)
            is UnexpectedParseException -> UnexpectedParseError(source, issue.cause ?: issue)
        }
}
