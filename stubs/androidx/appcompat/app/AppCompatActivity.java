// Stand-in for AndroidX AppCompat (androidx.appcompat, an AAR): only the members this project uses; a plain android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.activity.OnBackPressedDispatcher;

/**
 * A plain Activity with a back-press dispatcher: the back key goes to the last-added enabled
 * callback, or, when none is enabled, to Activity's own onBackPressed().
 */
public class AppCompatActivity extends Activity {
    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> AppCompatActivity.super.onBackPressed());

    public AppCompatActivity() {}

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
