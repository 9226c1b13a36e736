package ad.callbacks

/**
 * No-op callback. Stateless object, so every use shares one instance.
 */
object EmptyAction : () -> Unit {
    /**
     * Does nothing. Used where a callback is required but no follow-up is needed.
     */
    override fun invoke() {}
}
