package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBSplashHandler

internal class SplashDestroyAction(
    private val handler: MBSplashHandler
) : () -> Unit {

    /**
     * Clears the app-open flag first, then releases the splash handler.
     */
    private fun resetAndDestroy() {
        ZZS5.isAppOpenAdCalled.set(false)
        handler.onDestroy()
    }

    override fun invoke() {
        resetAndDestroy()
    }
}
