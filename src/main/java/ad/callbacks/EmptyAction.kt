package ad.callbacks

/** No-op callback. */
object EmptyAction : () -> Unit {
    /**
     * Does nothing. Used where a callback is required but no follow-up is needed.
     */
    override fun invoke() {}
}
