package app.adloader

/**
 * Finishes a loaded ad's tracking key: the previous key and '_' the caller has put in [prefix],
 * then the load time, so each fill gets its own key (as ads2 and s13 build it inline).
 */
object SessionTagBuilder {
    fun build(prefix: StringBuilder): String = prefix.append(System.currentTimeMillis()).toString()
}
