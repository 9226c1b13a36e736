package ad.callbacks

/**
 * Shared stateless no-op for slots that need a () -> Unit.
 */
object NoOpAction : () -> Unit {
    override fun invoke() { }
}
