package app.vast

import tech.jalvalor.altenia.vast4.VastResponse

/**
 * Successful parse: the response plus exceptions collected while parsing it.
 */
data class ParseSuccess(
    val response: VastResponse,
    private val parseExceptions: List<Exception>,
) : ParseOutcome() {
    override fun getParseExceptions(): List<Exception> = parseExceptions

    override fun toString(): String = "Success(response=$response, parseExceptions=$parseExceptions)"
}
