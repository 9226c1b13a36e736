// Stand-in for AndroidX Activity (androidx.activity, an AAR): only the members this project uses; plain Java on android.app.Activity.
package androidx.activity;

/** A back-press handler; while enabled, the dispatcher it was added to sends back presses to it. */
public abstract class OnBackPressedCallback {
    private final boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public abstract void handleOnBackPressed();
}
