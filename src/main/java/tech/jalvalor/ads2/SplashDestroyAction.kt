package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class SplashDestroyAction(
    private val handler: MBSplashHandler,
) : () -> Unit {
    override fun invoke() {
        // Clear the shared app-open flag so it does not stay set after this handler is destroyed.
        ZZS12.isAppOpenAdCalled.set(false)
        handler.onDestroy()
    }
}
