package ad.callbacks

/**
 * Callback that does nothing.
 */
object NoOpTask : () -> Unit {
    /**
     * Returns at once, touches no state and never throws.
     */
    override fun invoke() {}
}
