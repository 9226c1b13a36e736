/*
 * Invoked with an Activity, it places a new RelativeLayout into the activity's content view and
 * attaches a SplashShowCallback bound to that container, handler and activity. It then asks the
 * handler to show the splash for placementId. The callback later empties the container and
 * finishes the activity.
 */
package tech.jalvalor.ads2

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.s5.ZZS5

class SplashLoadAction(
    private val handler: MBSplashHandler,
    private val placementId: String,
    private val onShown: () -> Unit,
    private val adListener: CrackleNewAdListener,
    private val adapter: ZZS5,
    private val rewardListener: CrackleUserRewardListener
) : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        // Throws ClassCastException if the argument is not an Activity.
        val activity = param as Activity
        val container = RelativeLayout(activity.applicationContext)
        activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(container)
        // Set before show() so display events reach this callback.
        handler.setSplashShowListener(SplashShowCallback(onShown, adListener, container, adapter, handler, activity, rewardListener))
        handler.show(container, placementId)
    }
}
