package ad.cache

import android.os.Build

object AndroidVersionCheck {

    /**
     * Returns true when the major Android version is in the configured block list, for example
     * "14" taken from "14.0.1".
     */
    fun isAndroidVersionBlocked(): Boolean {
        // major version, "6" when the release string can't be read
        val version = try {
            val raw = Build.VERSION.RELEASE
            // A release string with no dot is used whole.
            raw.substringBefore(".")
        } catch (e: Throwable) {
            "6"
        }
        return try {
            val blocked = Utils.config.androidBlockList.items
            blocked.contains(version)
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                t.stackTraceToString(),
                "ANDROID_VERSION_BLOCKED_EXCEPTION"
            )
            // treated as blocked when the config can't be read
            true
        }
    }
}
