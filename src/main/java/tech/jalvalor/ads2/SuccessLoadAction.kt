/*
 * Reports a deferred load success at most once. The first call flips loaded and, if any load
 * attempt is still pending, fires onAdLoaded with the revenue. Later calls stay silent, as does a
 * first call made after pendingCount has reached 0.
 */
package tech.jalvalor.ads2

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class SuccessLoadAction(
    private val loaded: AtomicBoolean,
    private val pendingCount: AtomicInteger,
    private val listener: CrackleNewAdListener,
    private val revenue: Double,
) : () -> Unit {
    override fun invoke() {
        if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(revenue)
        }
    }
}
