/*
 * A FrameLayout that swallows touches according to a time held in a shared LongRef, in uptime
 * milliseconds, that other code writes. Interception and direct touch handling both use the same
 * check, so children get no events while it reports blocked.
 */
package tech.jalvalor.ads

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

class TouchBlockingFrameLayout(
    context: Context,
    val lastTouchTime: Ref.LongRef,
    val touchBlockMillis: Long
) : FrameLayout(context) {
    // Touches are swallowed while no time is recorded yet and for touchBlockMillis after it
    fun isTouchBlocked(): Boolean {
        val time = lastTouchTime.element
        // Example: with touchBlockMillis 1000 and a recorded time of 5000, a touch at 5999 is
        // blocked and one at 6000 passes; a time of 0 keeps touches blocked whatever the window
        // is.
        if (time != 0L && SystemClock.uptimeMillis() - time >= touchBlockMillis) return false
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return isTouchBlocked()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning true consumes the event, so the base FrameLayout never handles a blocked
        // touch.
        if (isTouchBlocked()) return true
        return super.onTouchEvent(event)
    }
}
