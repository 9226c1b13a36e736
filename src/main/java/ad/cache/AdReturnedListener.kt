/*
 * Pairs a request ID with up to two optional listeners and two atomic flags, both starting false,
 * that record whether an impression or a click has been triggered.
 */
package ad.cache

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

data class AdReturnedListener(
    val requestId:String,
    val crackleAdViewAdListener: CrackleAdViewAdListener? = null,
    val crackleNewAdViewAdListener: CrackleNewAdViewAdListener? = null,
    val isImpressionTriggered: AtomicBoolean = AtomicBoolean(false),
    val isClickTriggered: AtomicBoolean = AtomicBoolean(false)
)
