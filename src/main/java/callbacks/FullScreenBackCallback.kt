package callbacks

import androidx.activity.OnBackPressedCallback

/** Enabled back-press callback that does nothing, so back cannot close the full-screen ad. */
class FullScreenBackCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {}
}
