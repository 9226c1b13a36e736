/*
 * Pairs a fixed sspName with nullable, mutable slots for one full-screen ad: a view group, a show
 * callback, a duration in seconds, a cleanup object and three listeners. Equality and copy cover
 * all eight properties.
 */
package ad.cache

import android.view.ViewGroup
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

data class FullScreenAdData(
    val sspName: String,
    var viewGroup: ViewGroup?,
    var adShowCallback: ((Any?) -> Any)?,
    var durationInSec: Int?,
    var adCleanup: Any?,
    var crackleAdListener: CrackleAdListener?,
    var crackleNewAdListener: CrackleNewAdListener?,
    var crackleUserRewardListener: CrackleUserRewardListener?,
)
