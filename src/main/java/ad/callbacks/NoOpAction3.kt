package ad.callbacks

/**
 * Callback that does nothing.
 */
object NoOpAction3 : () -> Unit {
    /**
     * Has no state, so one shared instance serves every caller.
     */
    override fun invoke() {}
}
