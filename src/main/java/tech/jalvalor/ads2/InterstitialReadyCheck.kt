/*
 * Exposes the interstitial handler's isReady as a no-argument Boolean function, read fresh on each
 * call.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

internal class InterstitialReadyCheck(private val handler: MBNewInterstitialHandler) : () -> Boolean {
    override fun invoke(): Boolean = handler.isReady
}
