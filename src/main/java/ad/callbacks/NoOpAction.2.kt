package ad.callbacks

/** No-op callback. */
object NoOpAction : () -> Unit {
    /**
     * Does nothing. Used where a callback is required but no follow-up is needed.
     */
    override fun invoke() {}
}
