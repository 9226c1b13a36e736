package ad.callbacks

/**
 * No-op callback: a shared stateless object for slots that need a () -> Unit.
 */
object NoOpAction : () -> Unit {
    /**
     * Does nothing. Used where a callback is required but no follow-up is needed.
     */
    override fun invoke() {}
}
