package ad.callbacks

/**
 * Callback that does nothing.
 */
object NoOpRunnable : () -> Unit {
    /**
     * Has no state, so the one shared object can be reused freely.
     */
    override fun invoke() {}
}
