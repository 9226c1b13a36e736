/*
 * Shows a loaded splash over an Activity. It adds a fresh RelativeLayout to the Activity's content
 * view, installs an ActivitySplashShowListener bound to that layout and Activity, and then asks
 * the handler to show into the layout for the placement.
 */
package tech.jalvalor.ads2

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

internal class ShowSplashAction(
    private val handler: MBSplashHandler,
    private val placement: String,
    private val callback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val adapter: ZZS5,
) : (Any?) -> Unit {

    private fun showSplash(activity: Activity) {
        val layout = RelativeLayout(activity.applicationContext)
        activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(layout)
        // The listener is set before show, so it is in place for any event that show raises.
        handler.setSplashShowListener(
            ActivitySplashShowListener(
                callback = callback,
                listener = listener,
                layout = layout,
                adapter = adapter,
                handler = handler,
                activity = activity,
            )
        )
        handler.show(layout, placement)
    }

    override fun invoke(param: Any?) {
        // The argument is cast without a check, so it must be an Activity.
        showSplash(param as Activity)
    }
}
