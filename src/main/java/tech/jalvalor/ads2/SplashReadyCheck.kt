/*
 * Reads the splash handler's isReady flag; renderWhenReady uses it as its readiness test.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBSplashHandler

internal class SplashReadyCheck(
    private val handler: MBSplashHandler,
) : () -> Boolean {
    override fun invoke(): Boolean = handler.isReady
}
