/*
 * Reports the adapter's internal error to the listener, but only if the shared notified flag has
 * not already been claimed.
 */
package tech.jalvalor.ads2

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

class FallbackFailCallback(
    private val notified: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val adapter: ZZS5,
) : () -> Unit {
    override fun invoke() {
        if (notified.compareAndSet(false, true)) {
            listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
        }
    }
}
