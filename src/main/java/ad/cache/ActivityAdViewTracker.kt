/*
 * Keeps a registry of views grouped by a scope name, with each view added under the current scope
 * and stored with the flag false. isPaused searches every scope for the view, and removeView drops
 * it from all scopes. Each method catches any Throwable and reports it through ErrorReporter
 * instead of throwing.
 */
package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

object ActivityAdViewTracker {

    val currentScope = AtomicReference("crackle")
    val viewsByScope = ConcurrentHashMap<String, ActivityAdView>()

    fun addView(any: Any) {
        try {
            // getOrPut creates the scope's ActivityAdView on its first add. Adding a view again
            // resets its flag to false, and adding it after a scope change stores it in both
            // scopes.
            viewsByScope.getOrPut(currentScope.get()) {
                ActivityAdView()
            }.adViewMap[any] = false
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "ADD_ACTIVITY_AD_VIEW_EXCEPTION")
        }
    }

    // Returns the flag stored for the view in the first scope that has it, or true when no scope has it
    fun isPaused(any: Any): Boolean {
        try {
            return viewsByScope.values.firstNotNullOfOrNull { scopedView -> scopedView.adViewMap[any] }
                ?: true
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "GET_ACTIVITY_AD_VIEW_EXCEPTION")
            return true
        }
    }

    fun removeView(any: Any) {
        try {
            viewsByScope.values.forEach { it.adViewMap.remove(any) }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "REMOVE_ACTIVITY_AD_VIEW_EXCEPTION")
        }
    }
}
