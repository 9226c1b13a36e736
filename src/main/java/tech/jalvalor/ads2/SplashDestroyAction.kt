/*
 * As a no-argument function, it clears the shared app-open flag on ZZS5 and then destroys the
 * given splash handler; SplashLoadCallback passes it as the cleanup step.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.s5.ZZS5

internal class SplashDestroyAction(
    private val handler: MBSplashHandler
) : () -> Unit {

    private fun resetAndDestroy() {
        ZZS5.isAppOpenAdCalled.set(false)
        handler.onDestroy()
    }

    override fun invoke() {
        resetAndDestroy()
    }
}
