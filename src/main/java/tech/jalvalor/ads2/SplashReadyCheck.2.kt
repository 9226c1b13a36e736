/*
 * Reports whether the splash handler has an ad ready for the placement; placementId must be a
 * String or the cast throws.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBSplashHandler

class SplashReadyCheck(
    private val handler: MBSplashHandler,
    private val placementId: Any
) : () -> Boolean {
    override fun invoke(): Boolean {
        return handler.isReady(placementId as String)
    }
}
