/*
 * A ParseOutcome carrying a VastResponse and a list of ParseIssue values; toString labels it
 * Success.
 */
package app.vast

import tech.jalvalor.altenia.vast4.VastResponse

data class ParseSuccess(
    val response: VastResponse,
    override val parseExceptions: List<ParseIssue>,
) : ParseOutcome() {
    override fun toString(): String = "Success(response=$response, parseExceptions=$parseExceptions)"
}
