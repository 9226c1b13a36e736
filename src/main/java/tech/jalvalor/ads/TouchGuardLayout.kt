/*
 * Wraps ad content in a FrameLayout that intercepts and consumes touches while a shared timestamp
 * says they are blocked, and lets them through otherwise.
 */
package tech.jalvalor.ads

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

class TouchGuardLayout(
    context: Context,
    private val lastTouch: Ref.LongRef,
    private val windowMillis: Long,
) : FrameLayout(context) {
    // Touches are swallowed until the timestamp is set and for windowMillis afterwards
    fun isTouchBlocked(): Boolean {
        // With windowMillis 500 and a timestamp of 1000: at 1300, 300 < 500 and touches are
        // blocked; at 1600 they pass.
        return lastTouch.element == 0L ||
                SystemClock.uptimeMillis() - lastTouch.element < windowMillis
    }

    /**
     * Returning true takes the event away from the child views while blocked.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = isTouchBlocked()
    override fun onTouchEvent(event: MotionEvent?): Boolean =
        if (isTouchBlocked()) true else super.onTouchEvent(event)
}
