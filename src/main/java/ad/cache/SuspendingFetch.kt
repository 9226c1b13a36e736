/*
 * Continuation object for the suspending ConfigFetcher2.getServerInfo. When resumed, invokeSuspend
 * stores the result value, sets the top bit of label and re-enters getServerInfo with itself as
 * the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class SuspendingFetch(
    private val fetcher: ad.cache.ConfigFetcher2,
    completion: kotlin.coroutines.Continuation<Any?>?
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Integer.MIN_VALUE
        return fetcher::getServerInfo.startCoroutineUninterceptedOrReturn(this)
    }
}
