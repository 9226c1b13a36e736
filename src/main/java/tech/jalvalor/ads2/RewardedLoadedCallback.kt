/*
 * Reports bidPrice as loaded to the listener, unless the shared isCalled flag was already set by
 * an earlier load or failure report.
 */
package tech.jalvalor.ads2

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class RewardedLoadedCallback(
    private val isCalled: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val bidPrice: Double
) : () -> Unit {
    override fun invoke() {
        if (isCalled.compareAndSet(false, true)) listener.onAdLoaded(bidPrice)
    }
}
