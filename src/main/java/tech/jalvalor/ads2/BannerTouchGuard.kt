/*
 * Blocks touches on the banner wrapped inside it, reading the impression time that
 * BannerLoadListener writes into the shared lastTimestamp.
 */
package tech.jalvalor.ads2

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

// Swallows touches until the impression was logged and the delay has passed since then
internal class BannerTouchGuard(context: Context, private val lastTimestamp: Ref.LongRef, private val touchDelayMs: Long) : FrameLayout(context) {

    /**
     * Returning true while blocked keeps the event from the child banner and routes it to
     * onTouchEvent here, which consumes it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isTouchBlocked()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isTouchBlocked()) {
            return true
        }

        return super.onTouchEvent(event)
    }

    /**
     * With a 2000 ms delay and the stamp at uptime 10000, a touch at 11500 is blocked and one at
     * 12000 passes.
     */
    private fun isTouchBlocked(): Boolean {
        return lastTimestamp.element == 0L || SystemClock.uptimeMillis() - lastTimestamp.element < touchDelayMs
    }
}
