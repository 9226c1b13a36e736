package app.vast

/** A required field was missing; fieldName and context come from the MissingFieldException. */
data class MissingFieldResult(
    val source: String,
    val fieldName: String,
    val context: String,
) : AdResult()
