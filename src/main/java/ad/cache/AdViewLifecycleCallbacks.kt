/*
 * Keeps ad views in step with the activity lifecycle by filing each activity's views in
 * ActivityAdViewTracker.viewsByScope, keyed by the activity's hashCode string. Creation and resume
 * record that key as the current scope. Pause stops auto-refresh for views in the activity's scope
 * and in a shared "crackle" scope. Resume restarts only the activity's own views, and skips its
 * first resume. Destruction drops the activity's entry, and stopping launches a preload job on
 * AdCache's coroutine scope.
 */
package ad.cache

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView

internal class AdViewLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        ActivityAdViewTracker.currentScope.set(activity.hashCode().toString())
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Drops the activity's entry, and with it every view tracked under its key.
        ActivityAdViewTracker.viewsByScope.remove(activity.hashCode().toString())
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            //pause ads registered under the "crackle" scope
            ActivityAdViewTracker.viewsByScope["crackle"]?.adViewMap
                ?.forEach { (view, _) ->
                    ActivityAdViewTracker.viewsByScope["crackle"]?.adViewMap?.put(view, true)
                    // Each view's map value is set to true while pausing; only the two known view
                    // types have auto-refresh stopped, and any other view is just flagged.
                    if (view is CrackleAdView) {
                        view.pauseAutoRefresh()
                    }
                    if (view is CrackleMediationAdView) {
                        view.pauseAutoRefresh()
                    }
                }
            //pause ads for the current activity
            ActivityAdViewTracker.viewsByScope[activity.hashCode().toString()]?.adViewMap
                ?.forEach { (view, _) ->
                    ActivityAdViewTracker.viewsByScope[activity.hashCode().toString()]?.adViewMap?.put(view, true)
                    if (view is CrackleAdView) {
                        view.pauseAutoRefresh()
                    }
                    if (view is CrackleMediationAdView) {
                        view.pauseAutoRefresh()
                    }
                }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "ACTIVITY_PAUSED_EXCEPTION")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            // Resume resets the current scope, so returning to an earlier activity makes it
            // current again.
            ActivityAdViewTracker.currentScope.set(activity.hashCode().toString())
            val activityAdView = ActivityAdViewTracker.viewsByScope.computeIfAbsent(
                activity.hashCode()
                    .toString()
            ) { ActivityAdView() }
            // The first resume for a scope flips isFirstTime from true to false and returns, so
            // views restart only on later resumes.
            if (activityAdView.isFirstTime.compareAndSet(true, false)) return
            //resume ads for the current activity
            activityAdView.adViewMap.forEach { (view, _) ->
                ActivityAdViewTracker.viewsByScope[activity.hashCode().toString()]?.adViewMap?.put(view, false)
                // Views with no ad formats stay stopped, though their flag is still reset to
                // false.
                if (view is CrackleAdView && view.adFormats.isNotEmpty()) {
                    view.startAutoRefresh()
                }
                if (view is CrackleMediationAdView && view.adFormats.isNotEmpty()) {
                    view.startAutoRefresh()
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "ACTIVITY_RESUMED_EXCEPTION")
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStopped(activity: Activity) {
        // The preload runs on AdCache's scope, so this callback returns without waiting for it.
        AdCache.scope.launch { PreloadJob(activity).run() }
    }
}
