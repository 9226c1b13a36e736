package tech.jalvalor.ads

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * FrameLayout that swallows touches until an impression time has been recorded and for
 * [blockMs] after it.
 */
class TouchBlockingFrameLayout(
    context: Context,
    private val lastAdTime: Ref.LongRef,
    private val blockMs: Long
) : FrameLayout(context) {

    /**
     * A zero time means no impression yet, so touches stay blocked. With blockMs 1000, a touch 400
     * ms after the impression is dropped.
     */
    fun isTouchBlocked(): Boolean =
        lastAdTime.element == 0L || SystemClock.uptimeMillis() - lastAdTime.element < blockMs

    /**
     * Intercepting keeps events from children, and onTouchEvent then consumes them while blocked.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isTouchBlocked()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (isTouchBlocked()) true else super.onTouchEvent(ev)
    }
}
