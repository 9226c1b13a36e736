package ad.callbacks

import functions.VoidCallback

/**
 * Shared callback that does nothing, for callers that must pass a VoidCallback.
 */
internal object NoOpAction2 : VoidCallback {
	override fun invoke() {
	}
}
