package ad.callbacks

/**
 * Callback that does nothing.
 */
object NoOpHandler : () -> Unit {
    /**
     * Has no state and does nothing. Every reference shares this one instance.
     */
    override fun invoke() {}
}
