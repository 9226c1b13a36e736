/*
 * A no-argument function that calls onAdLoaded with the fixed revenue at most once; compareAndSet
 * makes any repeat call, or a call after another holder has set the shared flag, do nothing.
 */
package tech.jalvalor.ads2

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class AdLoadedCallback(
    private val loaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val revenue: Double,
) : () -> Unit {

    private fun notifyLoaded() {
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(revenue)
        }
    }

    override fun invoke() {
        notifyLoaded()
    }
}
