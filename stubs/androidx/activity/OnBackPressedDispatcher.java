// Stand-in for AndroidX Activity (androidx.activity, an AAR): only the members this project uses; plain Java on android.app.Activity.
package androidx.activity;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Sends a back press to the most recently added enabled callback, or, when none is enabled, runs the
 * fallback given at construction (the Activity's own back handling).
 */
public final class OnBackPressedDispatcher {
    private final Runnable fallbackOnBackPressed;
    private final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    public void addCallback(OnBackPressedCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * The real owner parameter is an androidx.lifecycle.LifecycleOwner; androidx.lifecycle is not on the
     * class path, so the owner here is the Activity (the project passes the Activity itself).
     */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        addCallback(callback);
    }

    public void onBackPressed() {
        OnBackPressedCallback callback = lastEnabled();
        if (callback != null) {
            callback.handleOnBackPressed();
        } else if (fallbackOnBackPressed != null) {
            fallbackOnBackPressed.run();
        }
    }

    private OnBackPressedCallback lastEnabled() {
        synchronized (callbacks) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (callbacks.get(i).isEnabled()) {
                    return callbacks.get(i);
                }
            }
        }
        return null;
    }
}
