package ad.callbacks

/**
 * Stateless no-op object, so every use shares one instance.
 */
object EmptyAction : () -> Unit {
    override fun invoke() { }
}
