package ad.callbacks

/**
 * No-op () -> Unit.
 */
object NoopAction : () -> Unit {
    /**
     * As an object, one shared instance serves every caller that needs an empty action.
     */
    override fun invoke() {
        // No-op
    }
}
