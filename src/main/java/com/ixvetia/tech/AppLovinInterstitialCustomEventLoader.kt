/*
 * Runs one interstitial. loadAd arms a main-looper timeout, then hands the EvviLio request to
 * AdapterActivityHolder.runWhenResumed. Whichever reports first, the timeout or an EvviLio load
 * callback, sets isAdResponseReceived, and later reports are ignored. showAd hands the show to
 * EvviLio with this object as listener, and display, click and hide events reach MAX without that
 * guard.
 */
package com.ixvetia.tech

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.evvilio.adapter.EvviLioMediationAdapter
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.network.AdRequestPayload
import com.evvilio.network.AdRequestPayloadHolder
import com.evvilio.tapmindsads.AdapterActivityHolder
import java.util.Locale

/**
 * Bridges one MAX interstitial to EvviLio and passes its events on to the MAX listener. The load
 * outcome is reported once, from either EvviLio or the timeout (AdapterActivityHolder's, NO_FILL).
 * With no Activity from MAX the load runs with the foreground Activity AdapterActivityHolder
 * tracks, or waits for the next one to resume.
 */
class AppLovinInterstitialCustomEventLoader(
    private val maxAdapterResponseParameters: MaxAdapterResponseParameters?,
    private val activity: Activity?,
    private val maxInterstitialAdapterListener: MaxInterstitialAdapterListener
) : IxveTiaInterstitialAdapterListener {

    /**
     * Runs the timeout on the main thread; removeCallbacksAndMessages(null) in the load callbacks
     * cancels it.
     */
    private val timeoutHandler: Handler = Handler(Looper.getMainLooper())

    @Volatile
    private var isAdResponseReceived = false

    fun loadAd() {
        // Cleared so that a loader reused for a second load can report again. The timeout is armed
        // before the wait for an Activity, so time spent waiting for a resume counts against it.
        isAdResponseReceived = false
        timeoutHandler.postDelayed({
            if (!isAdResponseReceived) {
                isAdResponseReceived = true
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL)
            }
        }, AdapterActivityHolder.getTimeoutMs())

        activity?.let { AdapterActivityHolder.register(it) }
        AdapterActivityHolder.runWhenResumed {
            // With neither MAX's Activity nor a tracked one, the block returns without loading,
            // and only the timeout can then report NO_FILL.
            val context = activity ?: AdapterActivityHolder.getActivity() ?: return@runWhenResumed
            val placement = GeoProviderAppLovin.getPlacementName(maxAdapterResponseParameters?.customParameters, "")
            val appinfo = GeoProviderAppLovin.getAppInfo(context)
            AdRequestPayloadHolder.setPlayLoad(
                AdRequestPayload(
                    appinfo.appName,
                    placement.placementName,
                    appinfo.versionName,
                    "Interstitial",
                    Locale.getDefault().country,
                    appinfo.packageName,
                    "AppLovinInterstitialCustomEventLoader",
                    "2.1.16",
                    appinfo.versionCode,
                    "AppLovin",
                    placement.placementFlag,
                    isDebuggable = appinfo.isDebuggable
                )
            )
            // Passes this loader as the listener, so EvviLio's callbacks land in the overrides
            // below rather than directly on MAX.
            EvviLioMediationAdapter.getInstance().loadInterstitialAd(AppLovinAdapterResponseParameters(maxAdapterResponseParameters), context, this)
        }
    }

    fun showAd(activity: Activity) {
        // Uses AppLovinAdapterResponseParameters built with no arguments rather than the MAX
        // parameters of the load.
        EvviLioMediationAdapter.getInstance().showInterstitialAd(AppLovinAdapterResponseParameters(), activity, this)
    }

    override fun onInterstitialAdLoaded() {
        if (!isAdResponseReceived) {
            isAdResponseReceived = true
            timeoutHandler.removeCallbacksAndMessages(null)
            maxInterstitialAdapterListener.onInterstitialAdLoaded()
        }
    }

    override fun onInterstitialAdLoaded(extraInfo: Bundle?) {
        if (!isAdResponseReceived) {
            isAdResponseReceived = true
            timeoutHandler.removeCallbacksAndMessages(null)
            maxInterstitialAdapterListener.onInterstitialAdLoaded(extraInfo)
        }
    }

    /**
     * A failure keeps only its code and message when it becomes a MaxAdapterError, and like a
     * success it cancels the pending timeout.
     */
    override fun onInterstitialAdLoadFailed(error: IxveTiaAdapterError) {
        if (!isAdResponseReceived) {
            isAdResponseReceived = true
            timeoutHandler.removeCallbacksAndMessages(null)
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError(error.errorCode, error.errorMessage))
        }
    }

    override fun onInterstitialAdDisplayed() {
        maxInterstitialAdapterListener.onInterstitialAdDisplayed()
    }

    /**
     * Display events are not guarded by isAdResponseReceived, which stays true after a load, so
     * every display result from EvviLio reaches MAX.
     */
    override fun onInterstitialAdDisplayFailed(error: IxveTiaAdapterError) {
        maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError(error.errorCode, error.errorMessage))
    }

    override fun onInterstitialAdClicked() {
        maxInterstitialAdapterListener.onInterstitialAdClicked()
    }

    override fun onInterstitialAdHidden() {
        maxInterstitialAdapterListener.onInterstitialAdHidden()
    }
}
