package ad.callbacks

/** Helper lambda — notifies no listener. */
internal object NoOpCallbackB : () -> Unit { override operator fun invoke() { } }
