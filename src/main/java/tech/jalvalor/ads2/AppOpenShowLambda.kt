/*
 * Shows a loaded splash ad inside an activity when this object is called with that activity. Each
 * call builds a fresh RelativeLayout and attaches it to the activity's content view. It then
 * registers an AppOpenShowListener bound to that layout and activity, and asks the handler to show
 * into the layout.
 */
package tech.jalvalor.ads2

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.s5.ZZS5 as ZZS12

/**
 * handler is typed Any and is cast to MBSplashHandler at use, so any other type throws
 * ClassCastException on invoke.
 */
class AppOpenShowLambda(handler: Any, onShown: () -> Unit, listener: CrackleNewAdListener, mintegralSsp: ZZS12, userRewardListener: CrackleUserRewardListener) :
    (Activity) -> Unit {
    private val handler = handler
    private val onShown = onShown
    private val listener = listener
    private val mintegralSsp = mintegralSsp
    private val userRewardListener = userRewardListener
    override fun invoke(activity: Activity) {
        showAdInActivity(activity)
    }

    private fun showAdInActivity(activity: Activity) {
        // The listener is set before show so that this display's success, failure and dismiss
        // callbacks reach the new layout.
        val layout = RelativeLayout(activity.applicationContext)
        (activity.window.decorView.findViewById(android.R.id.content) as ViewGroup).addView(layout)
        (handler as MBSplashHandler).setSplashShowListener(AppOpenShowListener(onShown, listener, layout, mintegralSsp, handler, activity, userRewardListener))
        (handler as MBSplashHandler).show(layout)
    }
}
