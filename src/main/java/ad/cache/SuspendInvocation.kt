/*
 * A continuation object for ConfigFetcher2.fetchConfig. When resumed, it saves the resumed value
 * in result, sets the top bit of flags, and calls fetchConfig again with itself as the
 * continuation. The suppression allows access to Result.value and ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendInvocation(
    val owner: ConfigFetcher2,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null

    var flags : Int = 0


    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        flags = flags or Integer.MIN_VALUE
        return owner::fetchConfig.startCoroutineUninterceptedOrReturn(this)
    }
}
