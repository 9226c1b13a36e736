package com.evvilio.adapter

import android.app.Activity
import android.content.Context
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.admob.AdMobManager
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener
import com.evvilio.ads.reward.IxveTiaRewardedAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.AdRequestPayload
import com.evvilio.network.AdRequestPayloadHolder
import com.evvilio.network.DataItem
import com.evvilio.network.Failure
import com.evvilio.network.IxveTiaRestManagerImpl
import com.evvilio.network.Success
import com.evvilio.tapmindsads.IxveTiaAdFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The EvviLio core. Each load sends the payload a loader stored in AdRequestPayloadHolder as a bid
 * request to the IxveTia server, and AdMobManager loads the Google unit the answer names, with the
 * payload's adapter name, SDK version, country and partner for its event reports. Shows go to
 * AdMobManager, which holds the loaded ad.
 */
class EvviLioMediationAdapter private constructor() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        @Volatile
        private var instance: EvviLioMediationAdapter? = null

        @JvmStatic
        fun getInstance(): EvviLioMediationAdapter {
            return instance ?: synchronized(this) {
                instance ?: EvviLioMediationAdapter().also { instance = it }
            }
        }
    }

    /**
     * Reads the stored payload now, sends it, and on the main thread hands the answer's unit at
     * [index] to [onBid]. No payload is INVALID_CONFIGURATION, an answer without that unit NO_FILL,
     * and a failed request its status code and message.
     */
    private fun requestBid(
        context: Context?,
        index: Int,
        onError: (IxveTiaAdapterError) -> Unit,
        onBid: (AdData, DataItem, AdRequestPayload) -> Unit
    ) {
        val payload = AdRequestPayloadHolder.payload
        if (payload == null) {
            onError(IxveTiaAdapterError.INVALID_CONFIGURATION)
            return
        }
        context?.let { AdMobManager.initializeSdk(it) }
        scope.launch {
            when (val result = IxveTiaRestManagerImpl.bidRequest(payload)) {
                is Success -> {
                    val item = result.data.data?.getOrNull(index)
                    if (item == null) onError(IxveTiaAdapterError.NO_FILL) else onBid(result.data, item, payload)
                }
                is Failure -> onError(IxveTiaAdapterError(result.error.code, result.error.message))
            }
        }
    }

    fun loadInterstitialAd(
        parameters: IxveTiaAdapterResponseParameters,
        context: Context,
        listener: IxveTiaInterstitialAdapterListener
    ) {
        requestBid(context, 0, listener::onInterstitialAdLoadFailed) { adData, item, payload ->
            AdMobManager.getInstance().loadInterstitialAd(
                adData, parameters, item, context, listener,
                payload.adapterName, payload.sdkVersion, payload.country, payload.adPartner
            )
        }
    }

    fun showInterstitialAd(
        parameters: IxveTiaAdapterResponseParameters,
        activity: Activity,
        listener: IxveTiaInterstitialAdapterListener
    ) {
        AdMobManager.getInstance().showInterstitialAd(parameters, activity, listener)
    }

    fun loadRewardedAd(
        parameters: IxveTiaAdapterResponseParameters,
        context: Context,
        listener: IxveTiaRewardedAdapterListener
    ) {
        requestBid(context, 0, listener::onRewardedAdLoadFailed) { adData, item, payload ->
            AdMobManager.getInstance().loadRewardedAd(
                adData, parameters, item, context, listener,
                payload.adapterName, payload.sdkVersion, payload.country, payload.adPartner
            )
        }
    }

    fun showRewardedAd(
        parameters: IxveTiaAdapterResponseParameters,
        activity: Activity,
        listener: IxveTiaRewardedAdapterListener
    ) {
        AdMobManager.getInstance().showRewardedAd(parameters, activity, listener)
    }

    /** The banner size comes from the unit's first size; without one AdMobManager picks an adaptive size. */
    fun loadAdViewAd(
        parameters: IxveTiaAdapterResponseParameters,
        adFormat: IxveTiaAdFormat,
        context: Context,
        listener: IxveTiaAdViewAdapterListener
    ) {
        requestBid(context, 0, listener::onAdViewAdLoadFailed) { adData, item, payload ->
            val size = item.sizes?.firstOrNull()
            AdMobManager.getInstance().loadAdViewAd(
                adData, item, parameters, adFormat, context, listener,
                payload.adapterName, payload.sdkVersion, payload.country, payload.adPartner,
                size?.width ?: 0, size?.height ?: 0
            )
        }
    }

    /** [index] picks the unit of the bid answer to load (0: the first). */
    fun loadNativeAd(
        parameters: IxveTiaAdapterResponseParameters,
        context: Context?,
        index: Int,
        listener: IxveTiaNativeAdAdapterListener
    ) {
        requestBid(context, index, listener::onNativeAdLoadFailed) { adData, item, payload ->
            AdMobManager.getInstance().loadNativeAd(
                adData, parameters, item, context, listener,
                payload.adapterName, payload.sdkVersion, payload.country, payload.adPartner
            )
        }
    }
}
