// Stand-in for AndroidX Activity (androidx.activity, an AAR): only the members this project uses; plain Java on android.app.Activity.
package androidx.activity;

import java.util.concurrent.CopyOnWriteArrayList;

/** A back-press handler; while enabled, the dispatcher it was added to sends back presses to it. */
public abstract class OnBackPressedCallback {
    private volatile boolean enabled;
    private final CopyOnWriteArrayList<OnBackPressedDispatcher> dispatchers = new CopyOnWriteArrayList<>();

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();

    /** Removes this callback from every dispatcher it was added to. */
    public final void remove() {
        for (OnBackPressedDispatcher dispatcher : dispatchers) {
            dispatcher.removeCallback(this);
        }
        dispatchers.clear();
    }

    void addedTo(OnBackPressedDispatcher dispatcher) {
        dispatchers.addIfAbsent(dispatcher);
    }
}
