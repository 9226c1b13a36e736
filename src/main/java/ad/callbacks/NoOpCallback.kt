package ad.callbacks

/**
 * Callback that does nothing: a stateless no-op; invoking it has no effect.
 */
object NoOpCallback : () -> Unit {
    /**
     * Has no state, so the single object can be shared by all callers.
     */
    override fun invoke() {}
}
