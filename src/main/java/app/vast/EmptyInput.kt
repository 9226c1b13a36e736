package app.vast

/** Empty input. */
data class EmptyInput(
    val source: String,
) : AdResult()
