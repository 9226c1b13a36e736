package ad.cache

/**
 * Callback that ignores its argument, for callers that need no notification.
 */
internal object NoOpIntConsumer : (Int) -> Unit {
    override fun invoke(id: Int) {}
}
