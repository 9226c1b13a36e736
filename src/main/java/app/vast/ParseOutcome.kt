package app.vast

/** Result of one parse, ParseSuccess or ParseFailure, with the non-fatal issues collected on the way. */
sealed class ParseOutcome {
    abstract val parseExceptions: List<ParseIssue>
}
