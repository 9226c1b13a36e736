/*
 * Adds and removes a small attribution label on an ad container view. Both extension functions
 * post their work to the main thread through MainThreadRunner, because view hierarchy changes
 * belong there, and send any throwable to ErrorReporter instead of letting it propagate. Adding
 * creates a round, translucent TextView that shows the given name, pinned bottom-centre. Removal
 * takes out the first TextView child it finds, so it relies on the label being the container's
 * first TextView child.
 */
package ad.cache

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import tech.jalvalor.core_sdk.core.MainThreadRunner

object AdAttributionViews {
    fun ViewGroup.addAdAttribution(context: Context, sspName: String) {
        MainThreadRunner.runOnMainThread {
            try {
                val textView = TextView(context)
                textView.apply {
                    text = sspName
                    // A single-argument setTextSize is in sp, so this 5 scales with the user's
                    // font size setting.
                    setTextSize(5f)
                    setTextColor(Color.WHITE)
                    setElevation(1.5f)
                    setGravity(Gravity.CENTER)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // Alpha 51 of 255 gives roughly 20% opaque black behind the white text.
                        setColor(Color.argb(51, 0, 0, 0))
                    }
                    // Converts 7dp to pixels, truncated by toInt; at density 3.0 this gives 21px.
                    // The same value is used for width and height, so the oval drawable is a
                    // circle.
                    val size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        7f,
                        context.resources.displayMetrics
                    ).toInt()
                    // The bottom-centre gravity in these params positions the label only when the
                    // receiver lays out its children with FrameLayout rules.
                    this@addAdAttribution.addView(
                        this,
                        FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "ADD_AD_ATTR_EXCEPTION"
                )
            }
        }
    }

    fun ViewGroup.removeAdAttribution() {
        MainThreadRunner.runOnMainThread {
            try {
                // The loop breaks right after the removal, so it never reads indices after the
                // child list has shifted, and at most one TextView is removed per call.
                for (i in 0..<childCount) {
                    val view = getChildAt(i)
                    if (view is TextView) {
                        removeView(view)
                        break
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "REMOVE_AD_ATTR_EXCEPTION"
                )
            }
        }
    }
}
