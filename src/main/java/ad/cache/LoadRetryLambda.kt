/*
 * A function object that, when invoked, checks whether an SSP ad is loaded and reports the outcome
 * through its callbacks. If the ad is loaded, it calls onLoaded with the slot index and then
 * onSuccess. Otherwise it calls onFailure at once and starts a repeating task that checks again.
 * Any throwable is logged against the SSP name.
 */
package ad.cache

import java.util.concurrent.TimeUnit
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.MainThreadRunner

class LoadRetryLambda(
    private val sspName: String,
    private val slotIndex: Int,
    private val isLoaded: () -> Boolean,
    private val onLoaded: (Int) -> Unit,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val onRetry: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(interval: Int) {
        try {
            // The order matters: onLoaded receives slotIndex before onSuccess runs.
            if (isLoaded()) {
                onLoaded(slotIndex)
                onSuccess()
            } else {
                onFailure()
                // isLoaded goes both to the scheduler and into the task body. Each run then calls
                // onLoaded once the ad reports loaded, and onRetry otherwise.
                MainThreadRunner.runRepeatingTaskUntil(
                    0,
                    18,
                    TimeUnit.SECONDS,
                    10,
                    isLoaded::invoke,
                    {}
                ) {
                    // onLoaded can fire here after onFailure has already run, so callers must
                    // handle a load that arrives late.
                    if (isLoaded()) onLoaded(slotIndex)
                    else onRetry()
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(),
                sspName
            )
        }
    }

}
