package app.vast

/** Parsing failed; carries the error plus the parse exceptions collected. */
internal data class ParseFailure(val error: ParseIssue, override val parseExceptions: List<ParseIssue>) : ParseOutcome() {
    /**
     * Prints as Failure(...) instead of the default ParseFailure(...) data-class form.
     */
    override fun toString(): String = "Failure(error=$error, parseExceptions=$parseExceptions)"
}
