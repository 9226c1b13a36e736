/*
 * Wraps an ad view and swallows touches while a guard is active. Touches are blocked until
 * lastTouchTime is stamped, and again for guardMillis after each stamp. Interception takes the
 * events away from child views, and onTouchEvent then consumes them.
 */
package tech.jalvalor.ads

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

@SuppressLint("ViewConstructor")
internal class TouchGuardLayout(
    context: Context,
    private val lastTouchTime: Ref.LongRef,
    private val guardMillis: Long,
) : FrameLayout(context) {

    // Touches are swallowed until the time is set and for guardMillis after it
    fun isTouchBlocked(): Boolean =
        lastTouchTime.element == 0L ||
            SystemClock.uptimeMillis() - lastTouchTime.element < guardMillis

    /**
     * Returning true steals the gesture from the children, so the ad view inside gets nothing.
     * Example: guardMillis 1000 and a stamp at 5000 block a touch at 5400 but pass one at 6000.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return isTouchBlocked()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Once the guard has ended, events fall back to the normal FrameLayout handling.
        return if (isTouchBlocked()) true else super.onTouchEvent(event)
    }
}
