/*
 * An AdResult that pairs a source string with a non-null Throwable cause.
 */
package app.vast

data class UnexpectedParseError(
    val source: String,
    val cause: Throwable,
) : AdResult()
