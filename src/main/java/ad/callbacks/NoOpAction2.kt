package ad.callbacks


/**
 * Shared callback that does nothing, for callers that must pass a () -> Unit.
 */
internal object NoOpAction2 : () -> Unit {
	override fun invoke() {
	}
}
