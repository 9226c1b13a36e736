package state

/** The current result of resolving a font; [value] (the Typeface) may be replaced as loading goes on. */
internal interface ResolveResult {
    val value: Any?
}
