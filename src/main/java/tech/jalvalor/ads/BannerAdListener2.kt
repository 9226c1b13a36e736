/*
 * Listens to one ad load that shares pendingCount and isReported with other requests. Clicks go
 * straight to listener, impressions go only to onImpression, and failures feed a shared countdown
 * in which only the last pending failure is reported.
 */
package tech.jalvalor.ads

import callbacks.VoidCallback

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class BannerAdListener2(
    val pendingCount: AtomicInteger,
    val isReported: AtomicBoolean,
    val listener: CrackleNewAdListener,
    val context: Context,
    val onImpression: VoidCallback,
) : AdListener() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Any response info on the error is forwarded first; e.g. with 3 pending and none reported,
     * the third failure takes the count to 0 and reports its code and message.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { responseInfo ->
            responseInfo.toString().let {
                CrackleMediationManager.handleGamInteraction(
                        context,
                        it
                )
            }
        }
        if (pendingCount.decrementAndGet() == 0 && !isReported.get()) {
            listener.onAdFailedToLoad(
                    AdsError(
                            adError.code,
                            adError.message
                    )
            )
        }
    }

    override fun onAdImpression() {
        onImpression.invoke()
    }
}
