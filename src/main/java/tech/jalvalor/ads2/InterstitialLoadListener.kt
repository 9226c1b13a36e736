/*
 * Receives the load result of a new-interstitial handler and places a successful ad in
 * CrackleMediationManager's queue. It does so at once, or through renderWhenReady when the A/B
 * switch is on and the handler is not ready yet. The caller-supplied loaded flag and pendingCount
 * counter decide which single outcome reaches the CrackleNewAdListener.
 */
package tech.jalvalor.ads2

import android.content.Context
import util.RevenueTracker
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

class InterstitialLoadListener(
    private val revenue: Double,
    private val handler: MBNewInterstitialHandler,
    private val context: Context,
    private val mintegral: ZZS12,
    private val timeout: Int,
    private val adUnitId: String,
    private val onRevenue: (Double) -> Unit,
    private val loaded: AtomicBoolean,
    private val pendingCount: AtomicInteger,
    private val listener: CrackleNewAdListener
) : NewInterstitialListener {
    override fun onResourceLoadSuccess(p0: MBridgeIds) {
        val ad = CrackleAd(revenue, 0, 0)

        // Resources reported loaded but the handler is not ready yet: wait for it before queueing the ad
        if (CrackleMediationManager.isAbEnabled() && !handler.isReady) {
            val pendingUrl = mintegral.sspInfo()

            // A timeout of zero or less falls back to 55, so 0 gives 55 and 30 stays 30;
            // renderWhenReady also gets the sspInfo result and a check that reads handler.isReady.
            CrackleMediationManager.renderWhenReady(
                pendingUrl,
                timeout.takeIf { it > 0 } ?: 55,
                InterstitialReadyCheck(handler),
                { delay: Int ->
                    RevenueTracker.track(revenue, 1000.0, onRevenue)
                    // Here the delay comes from renderWhenReady rather than from the timeout, and
                    // revenue is tracked before queueing.
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        mintegral.name,
                        AdFormat.I,
                        handler,
                        delay,
                        adUnitId,
                        ad,
                        "",
                        false
                    )
                },
                {
                    // Failure is reported only by the call that brings pendingCount to zero while
                    // nothing has loaded: with a count of 2, the first failure leaves 1 and stays
                    // silent, and the second reaches 0 and reports.
                    if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
                        listener.onAdFailedToLoad(mintegral.getInternalErrorMsg())
                    }
                },
                {
                    // compareAndSet lets only the first success through, and only while some
                    // attempt is still counted as pending.
                    if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
                        listener.onAdLoaded(revenue)
                    }
                },
                {
                    // Same cleanup as onResourceLoadFail: clear the called flag and drop the
                    // cached video.
                    ZZS12.isInterstitialAdCalled.set(false)
                    handler.clearVideoCache()
                }
            )
        } else {
            // Immediate path: queue with the fallback timeout as the delay, track revenue
            // afterwards, then report success under the once-only rule.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                mintegral.name,
                AdFormat.I,
                handler,
                timeout.takeIf { it > 0 } ?: 55,
                adUnitId,
                ad,
                "",
                false
            )
            RevenueTracker.track(revenue, 1000.0, onRevenue)

            if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
                listener.onAdLoaded(revenue)
            }
        }
    }

    override fun onResourceLoadFail(p0: MBridgeIds, errorMsg: String?) {
        ZZS12.isInterstitialAdCalled.set(false)
        handler.clearVideoCache()
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            // A null error message becomes an empty string, with error code 0.
            listener.onAdFailedToLoad(AdsError(0, errorMsg ?: ""))
        }
    }

    /**
     * Display, click and close callbacks are left empty; only resource load outcomes are handled.
     */
    override fun onShowFail(p0: MBridgeIds?, p1: String?) {}
    override fun onAdShow(p0: MBridgeIds?) {}
    override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {}
    override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) {}
    override fun onAdClicked(p0: MBridgeIds?) {}
    override fun onVideoComplete(p0: MBridgeIds?) {}
    override fun onEndcardShow(p0: MBridgeIds?) {}
    override fun onLoadCampaignSuccess(p0: MBridgeIds?) {}
}
