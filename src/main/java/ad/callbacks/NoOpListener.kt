package ad.callbacks

/**
 * Callback that does nothing.
 */
object NoOpListener : () -> Unit {
    /**
     * Has no side effects, so any number of calls changes nothing.
     */
    override fun invoke() {}
}
