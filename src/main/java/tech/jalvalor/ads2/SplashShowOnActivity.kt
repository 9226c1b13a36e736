/*
 * Shows a splash ad inside a given activity. It adds a new RelativeLayout to the activity's
 * content view and attaches an ActivitySplashShowListener bound to that layout and activity. It
 * then has the handler show the ad into the layout, so dismissal or failure later finishes this
 * activity.
 */
package tech.jalvalor.ads2

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler

import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class SplashShowOnActivity(
    private val splashHandler: Any,
    private val showCallback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val owner: ZZS12,
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // Host the splash ad in a fresh layout on top of the activity's content
        val layout = RelativeLayout(activity.applicationContext)
        // android.R.id.content is the activity's content frame; addView appends the layout as its
        // last child, with default layout parameters.
        val rootView = activity.getWindow().decorView.findViewById<ViewGroup>(android.R.id.content)
        rootView.addView(layout)
        (splashHandler as MBSplashHandler).setSplashShowListener(
            ActivitySplashShowListener(
                showCallback = showCallback,
                listener = listener,
                layout = layout,
                owner = owner,
                splashHandler = splashHandler,
                activity = activity,
            ),
        )
        // The cast above smart-casts the stable splashHandler property, so show is called on it as
        // an MBSplashHandler.
        splashHandler.show(layout)
    }
}
