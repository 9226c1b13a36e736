package tech.jalvalor.ads2

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

class RewardedFailCallback(
    private val isCalled: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val adapter: ZZS5
) : () -> Unit {
    /**
     * Reports adapter.getInternalErrorMsg() only if no load or failure was reported yet.
     */
    override fun invoke() {
        if (isCalled.compareAndSet(false, true)) listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
    }
}
