package ad.callbacks

/** Helper lambda — notifies no listener. */
internal object NoOpCallbackA : () -> Unit { override operator fun invoke() { } }
