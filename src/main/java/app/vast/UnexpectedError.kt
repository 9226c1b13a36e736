/*
 * Records an unexpected throwable as an AdResult, with a source string saying where it arose.
 */
package app.vast

data class UnexpectedError(
    val source: String,
    val cause: Throwable,
) : AdResult()
