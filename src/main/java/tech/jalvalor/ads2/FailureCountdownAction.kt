/*
 * Counts down one pending load attempt and reports a load failure only when this was the last
 * outstanding attempt and none has loaded.
 */
package tech.jalvalor.ads2

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class FailureCountdownAction(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val owner: ZZS12,
) : () -> Unit {
    override fun invoke() {
        // With pendingCount 2, the first call leaves 1 and stays silent; the second reaches 0 and
        // fires onAdFailedToLoad unless loaded is already true.
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(owner.getInternalErrorMsg())
        }
    }
}
