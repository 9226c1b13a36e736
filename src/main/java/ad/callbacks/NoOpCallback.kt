package ad.callbacks

/**
 * Stateless no-op; invoking it has no effect.
 */
object NoOpCallback : () -> Unit {
    override fun invoke() { }
}
