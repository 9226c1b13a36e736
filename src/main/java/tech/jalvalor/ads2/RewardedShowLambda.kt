/*
 * Follows the same flow as AppOpenShowLambda but uses RewardedSplashShowListener. When called with
 * an activity, it adds a new RelativeLayout to the content view. It then registers the listener
 * with that layout and activity, and shows the splash handler into the layout.
 */
package tech.jalvalor.ads2

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.s5.ZZS5 as ZZS12

class RewardedShowLambda(handler: Any,onShown: () -> Unit, listener: CrackleNewAdListener, mintegralSsp: ZZS12, userRewardListener: CrackleUserRewardListener) :
    (Activity) -> Unit {
    /**
     * handler is cast to MBSplashHandler on every invoke, so another type fails there with
     * ClassCastException.
     */
    private val handler = handler
    private val onShown = onShown
    private val listener = listener
    private val mintegralSsp = mintegralSsp
    private val userRewardListener = userRewardListener
    override fun invoke(activity: Activity) {
        showAdInActivity(activity)
    }

    private fun showAdInActivity(activity: Activity) {
        // Each invoke adds one more layout, and the listener receives that same layout and
        // activity.
        val layout = RelativeLayout(activity.applicationContext)
        (activity.window.decorView.findViewById(android.R.id.content) as ViewGroup).addView(layout)
        (handler as MBSplashHandler).setSplashShowListener(
            RewardedSplashShowListener(
                onShown,
                listener,
                layout,
                mintegralSsp,
                handler,
                activity,
                userRewardListener
            )
        )
        (handler as MBSplashHandler).show(layout)
    }
}
