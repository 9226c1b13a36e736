package ad.cache

import android.app.Activity

internal class PreloadJob(
    private val activity: Activity,
) {
    /**
     * The activity is used only as the Context passed to data(...).
     */
    suspend fun run() {
        data(activity).updateValues()
    }
}
