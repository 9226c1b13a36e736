package com.evvilio.tapmindsads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Holds a reference to the currently visible (foreground) Activity.
 *
 * The current Activity is tracked via lifecycle callbacks so that callers
 * without an Activity context can still obtain one.
 *
 * Also supports a pending-action mechanism: if no Activity is available when
 * an action is requested, it's queued and executed when the next Activity
 * resumes, unless it has been waiting too long.
 */
object AdapterActivityHolder : Application.ActivityLifecycleCallbacks {

    /**
     * A weak reference, so this holder never keeps a finished Activity alive.
     */
    @Volatile
    private var currentActivityRef: WeakReference<Activity>? = null

    @Volatile
    private var isRegistered = false

    /** Action waiting for an Activity to resume. */
    private var pendingAction: (() -> Unit)? = null

    /** Timestamp (millis) when the current pendingAction was queued; 0 means inactive. */
    private var pendingActionTime: Long = 0L

    /** Timeout in milliseconds, exposed through [getTimeoutMs]. */
    @Volatile private var timeoutMs: Long = 10000L

    /** Set the timeout in milliseconds. */
    fun setTimeoutMs(timeoutMs: Long) {
        this.timeoutMs = timeoutMs
    }

    /** Set the timeout in milliseconds. */
    fun set(value: Int) {
        timeoutMs = value.toLong()
    }

    /** Set the timeout in milliseconds. */
    fun set(value: Long) {
        timeoutMs = value
    }

    /** Drop the pending action. */
    fun cancelPendingAction() {
        pendingAction = null
        pendingActionTime = 0
    }

    /** Get the current foreground Activity (may be null if no Activity visible). */
    fun getActivity(): Activity? {
        val activity = currentActivityRef?.get()
        // A finishing or destroyed Activity is reported as none, so callers never act on a dying
        // screen.
        if (activity != null && activity.isFinishing || activity?.isDestroyed == true) {
            return null
        }
        return activity
    }

    /** Get the timeout in milliseconds. */
    fun getTimeoutMs(): Long = timeoutMs

    // Application.ActivityLifecycleCallbacks implementation

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A pending action older than 5 s is dropped as soon as a new Activity is created, before
        // the 15 s check in onActivityResumed.
        if (pendingAction != null && System.currentTimeMillis() - pendingActionTime > 5000) {
            cancelPendingAction()
        }
    }



    override fun onActivityStarted(activity: Activity) {
        currentActivityRef = WeakReference(activity)
    }
    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = WeakReference(activity)

        // Actions queued more than 15 s earlier are discarded, not run. Either way the slot is
        // cleared, so an action runs at most once.
        val isExpired = System.currentTimeMillis() - pendingActionTime > 15000L
        pendingAction?.let {
            if (!isExpired) {
                // Run on the main thread
                Handler(Looper.getMainLooper()).post {
                    it.invoke()
                }
            }

            pendingAction = null
            pendingActionTime = 0
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Only clear if this is the same activity still held
        if (currentActivityRef?.get() == activity) {
            // Cleared on pause, so runWhenResumed queues instead of running while no Activity is
            // in the foreground.
            currentActivityRef?.clear()
            currentActivityRef = null
        }
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Only clear if this is the same activity still held
        if (currentActivityRef?.get() == activity) {
            // Without the identity check, an old Activity destroyed after the next one started
            // would wipe the newer reference.
            currentActivityRef?.clear()
            currentActivityRef = null
        }
    }

    /**
     * Register as a global Activity lifecycle observer.
     * Safe to call multiple times — only registers once.
     */
    fun register(context: Context) {
        // First, set from the context if it's already an Activity
        if (context is Activity && !context.isFinishing && !context.isDestroyed) {
            currentActivityRef = WeakReference(context)
        }

        // Then register for future lifecycle callbacks
        val application = context.applicationContext as? Application ?: return
        if (!isRegistered) {
            // Double-checked on the volatile flag, so concurrent callers register the callbacks
            // only once.
            synchronized(this) {
                if (!isRegistered) {
                    application.registerActivityLifecycleCallbacks(this)
                    isRegistered = true
                }
            }
        }
    }

    /** Run an action immediately if an Activity is available, or queue it until next onResume. */
    fun runWhenResumed(action: () -> Unit) {
        val currentActivity = getActivity()
        if (currentActivity != null) {
            // Runs on the caller's thread.
            action.invoke()
        } else {
            // Only one action is held, so a newer call replaces any earlier queued action.
            pendingAction = action
            pendingActionTime = System.currentTimeMillis()
        }
    }
}
