/*
 * Reports whether the splash handler is ready for the given placement.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBSplashHandler

class FallbackReadyCheck(
    private val handler: MBSplashHandler,
    private val placement: String,
) : () -> Boolean {
    override fun invoke(): Boolean = handler.isReady(placement)
}
