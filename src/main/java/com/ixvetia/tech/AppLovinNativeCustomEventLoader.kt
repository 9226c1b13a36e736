/*
 * getInstance makes one loader per MAX request. loadAd then arms a timeout and, on the main
 * looper, stores an AdRequestPayload built from the app info and placement before asking EvviLio
 * for a native ad. EvviLio reads the request through AppLovinAdapterResponseParameters and answers
 * through an AppLovinNativeAdListener bound to this loader. That listener and the timeout share
 * timeoutHandler and isAdResponseReceived, and the flag decides which of them reports.
 */
package com.ixvetia.tech

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.evvilio.adapter.EvviLioMediationAdapter
import com.evvilio.network.AdRequestPayload
import com.evvilio.network.AdRequestPayloadHolder
import com.evvilio.tapmindsads.AdapterActivityHolder
import java.util.Locale

/**
 * Bridges a MAX native request to EvviLio and reports one load outcome to the MAX listener, from
 * either EvviLio or the timeout.
 */
class AppLovinNativeCustomEventLoader private constructor(

    val maxAdapterResponseParameters: MaxAdapterResponseParameters?,
    val context: Context?,
    val maxAdViewAdapterListener: MaxNativeAdAdapterListener?
) {
    private val TAG: String = "IxveTiaAdapter"
    private val TAG1: String ="AdmobNativeCustomEventLoader"

    companion object {
        fun getInstance(
            maxAdapterResponseParameters: MaxAdapterResponseParameters?,
            activity: Activity?,
            callback: MaxNativeAdAdapterListener?
        ): AppLovinNativeCustomEventLoader {
            // Each request gets its own loader, so results reach that request's listener.
            return AppLovinNativeCustomEventLoader(
                maxAdapterResponseParameters,
                activity,
                callback
            )
        }
    }

    /**
     * Only the timeout is posted to this handler, so the listener's
     * removeCallbacksAndMessages(null) cancels just that.
     */
    internal val timeoutHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Volatile, so a write made on one thread is seen by readers on other threads.
     */
    @Volatile
    internal  var isAdResponseReceived = false
    fun loadAd() {
        // Reset per request; the timeout and the EvviLio callbacks race to set it, and only the
        // first reports.
        isAdResponseReceived = false

        // For example, a value of 5000 fails the load with NO_FILL five seconds later unless a
        // result arrives first.
        val timeoutMs = AdapterActivityHolder.getTimeoutMs()

        timeoutHandler.postDelayed({
            if (!isAdResponseReceived) {
                isAdResponseReceived = true
                val mainHandler = Handler(Looper.getMainLooper())
                // The failure call is posted again, so it runs on a later pass of the main looper.
                mainHandler.post {
                    maxAdViewAdapterListener?.onNativeAdLoadFailed(MaxAdapterError.NO_FILL)
                }
            }
        }, timeoutMs)
        val params = maxAdapterResponseParameters?.customParameters
        val placement = GeoProviderAppLovin.getPlacementName(params, "")
        // Without a context there is no app info, so no payload is stored, but the EvviLio load
        // still goes ahead.
        val appinfo = context?.let { GeoProviderAppLovin.getAppInfo(it) }
        val mainHandler = Handler(Looper.getMainLooper())
        // The country comes from the default locale, for example US for en_US, and may be empty.
        val country = Locale.getDefault().country

        mainHandler.post {
            if (appinfo != null) {
                AdRequestPayloadHolder.setPlayLoad(
                    AdRequestPayload(
                        appinfo.appName,
                        if (placement.placementName.isBlank()) "" else placement.placementName,
                        appinfo.versionName,
                        "Native",
                        country,
                        appinfo.packageName,
                        "AppLovinNativeCustomEventLoader",
                        "2.1.16",
                        appinfo.versionCode,
                        "AppLovin",
                        placement.placementFlag,
                        isDebuggable = appinfo.isDebuggable
                    )
                )
            }

            // This call is posted after setPlayLoad in the same block, so the payload is in place
            // when the load starts.
            EvviLioMediationAdapter.getInstance().loadNativeAd(
                AppLovinAdapterResponseParameters(maxAdapterResponseParameters),
                context,
                0,
                AppLovinNativeAdListener(this)
            )
        }
    }
}
