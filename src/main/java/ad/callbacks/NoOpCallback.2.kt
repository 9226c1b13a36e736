package ad.callbacks

/**
 * Callback that does nothing.
 */
object NoOpCallback : () -> Unit {
    /**
     * Has no state, so the single object can be shared by all callers.
     */
    override fun invoke() {}
}
