package app.vast

/** The VAST input was null or blank. */
class EmptyInputException : ParseIssue("Empty VAST input")
