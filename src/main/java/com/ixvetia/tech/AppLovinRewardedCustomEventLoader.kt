/*
 * Starts a MAX rewarded load on the EvviLio adapter and relays EvviLio's callbacks to MAX. loadAd
 * arms a main-thread timeout and waits for AdapterActivityHolder to report a resumed Activity. It
 * then stores the request payload and asks EvviLio to load, with this object as the listener. The
 * load callbacks and the timeout share isAdResponseReceived: the first to run sets it and reports,
 * and the others do nothing. Display, click, hide and reward events are passed on without that
 * check.
 */
package com.ixvetia.tech

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.evvilio.adapter.EvviLioMediationAdapter
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.reward.IxveTiaReward
import com.evvilio.ads.reward.IxveTiaRewardedAdapterListener
import com.evvilio.network.AdRequestPayload
import com.evvilio.network.AdRequestPayloadHolder
import com.evvilio.tapmindsads.AdapterActivityHolder
import java.util.Locale

/**
 * Bridges one MAX rewarded ad to EvviLio and passes its events on to the MAX listener. The load
 * outcome is reported once, from either EvviLio or the timeout (AdapterActivityHolder's, NO_FILL).
 * With no Activity from MAX the load runs with the foreground Activity AdapterActivityHolder
 * tracks, or waits for the next one to resume.
 */
class AppLovinRewardedCustomEventLoader(
    private val maxAdapterResponseParameters: MaxAdapterResponseParameters?,
    private val activity: Activity?,
    private val maxRewardedAdapterListener: MaxRewardedAdapterListener
) : IxveTiaRewardedAdapterListener {

    /**
     * It runs on the main looper and belongs to this loader alone, so clearing all of its messages
     * cancels only this loader's timeout.
     */
    private val timeoutHandler: Handler = Handler(Looper.getMainLooper())

    @Volatile
    private var isAdResponseReceived = false

    fun loadAd() {
        // Reset so that a loader reused for another load can report again.
        isAdResponseReceived = false
        // If no EvviLio load callback comes within getTimeoutMs, MAX gets NO_FILL and later
        // EvviLio results are dropped.
        timeoutHandler.postDelayed({
            if (!isAdResponseReceived) {
                isAdResponseReceived = true
                maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL)
            }
        }, AdapterActivityHolder.getTimeoutMs())

        activity?.let { AdapterActivityHolder.register(it) }
        AdapterActivityHolder.runWhenResumed {
            // With no Activity from MAX or the holder, no request is made, and only the timeout
            // ends the load, with NO_FILL.
            val context = activity ?: AdapterActivityHolder.getActivity() ?: return@runWhenResumed
            // A missing or blank placement_name gives Placement("", false); "home" gives
            // Placement("home", true).
            val placement = GeoProviderAppLovin.getPlacementName(maxAdapterResponseParameters?.customParameters, "")
            val appinfo = GeoProviderAppLovin.getAppInfo(context)
            AdRequestPayloadHolder.setPlayLoad(
                AdRequestPayload(
                    appinfo.appName,
                    placement.placementName,
                    appinfo.versionName,
                    "Rewarded",
                    Locale.getDefault().country,
                    appinfo.packageName,
                    "AppLovinRewardedCustomEventLoader",
                    "2.1.16",
                    appinfo.versionCode,
                    "AppLovin",
                    placement.placementFlag,
                    isDebuggable = appinfo.isDebuggable
                )
            )
            // Passing this routes EvviLio's load events to the overrides below.
            EvviLioMediationAdapter.getInstance().loadRewardedAd(AppLovinAdapterResponseParameters(maxAdapterResponseParameters), context, this)
        }
    }

    fun showAd(activity: Activity) {
        // This is the listener again, so display, click, hide and reward events reach the same MAX
        // listener.
        EvviLioMediationAdapter.getInstance().showRewardedAd(AppLovinAdapterResponseParameters(), activity, this)
    }

    override fun onRewardedAdLoaded() {
        if (!isAdResponseReceived) {
            isAdResponseReceived = true
            // Cancels the pending timeout so it cannot also report NO_FILL.
            timeoutHandler.removeCallbacksAndMessages(null)
            maxRewardedAdapterListener.onRewardedAdLoaded()
        }
    }

    override fun onRewardedAdLoadFailed(error: IxveTiaAdapterError) {
        if (!isAdResponseReceived) {
            isAdResponseReceived = true
            timeoutHandler.removeCallbacksAndMessages(null)
            // EvviLio's code and message are carried into the MAX error unchanged.
            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError(error.errorCode, error.errorMessage))
        }
    }

    override fun onRewardedAdDisplayed() {
        maxRewardedAdapterListener.onRewardedAdDisplayed()
    }

    override fun onRewardedAdDisplayFailed(error: IxveTiaAdapterError) {
        maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError(error.errorCode, error.errorMessage))
    }

    override fun onRewardedAdClicked() {
        maxRewardedAdapterListener.onRewardedAdClicked()
    }

    override fun onRewardedAdHidden() {
        maxRewardedAdapterListener.onRewardedAdHidden()
    }

    override fun onUserRewarded(reward: IxveTiaReward) {
        maxRewardedAdapterListener.onUserRewarded(MaxRewardImpl.create(reward.getAmount(), reward.getLabel()))
    }
}
