/*
 * Forwards EvviLio native ad callbacks to the MAX listener held by the given loader. Load success
 * and failure share the loader's isAdResponseReceived flag with the timeout armed in loadAd. Only
 * the first outcome reaches MAX, and it cancels the pending timeout. Clicks and impressions pass
 * straight through.
 */
package com.ixvetia.tech

import android.os.Bundle
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.native_.IxveTiaNativeAd
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener

class AppLovinNativeAdListener (private val loader:AppLovinNativeCustomEventLoader) : IxveTiaNativeAdAdapterListener {
    override fun onNativeAdClicked() {
        loader.maxAdViewAdapterListener?.onNativeAdClicked()
    }

    override fun onNativeAdDisplayed(extraInfo: Bundle?) {
        loader.maxAdViewAdapterListener?.onNativeAdDisplayed(extraInfo)
    }

    override fun onNativeAdLoadFailed(error: IxveTiaAdapterError) {
        // A load result that comes after the timeout or after an earlier result is dropped.
        // Removing every callback on timeoutHandler cancels the pending timeout.
        if (!loader.isAdResponseReceived) {
            loader.isAdResponseReceived = true
            loader.timeoutHandler.removeCallbacksAndMessages(null)

            loader.maxAdViewAdapterListener?.onNativeAdLoadFailed(
                MaxAdapterError(
                    error.errorCode,
                    error.errorMessage
                )
            )
        }
    }

    override fun onNativeAdLoaded(ad: IxveTiaNativeAd?, extraInfo: Bundle?) {
        // Same guard as failure; the EvviLio ad is mapped to a MAX native ad first.
        if (!loader.isAdResponseReceived) {
            loader.isAdResponseReceived = true
            loader.timeoutHandler.removeCallbacksAndMessages(null)

            if (ad != null) {
                val nativeAdMapper = AppLovinUnifiedNativeAdMapper(ad)
                loader.maxAdViewAdapterListener?.onNativeAdLoaded(nativeAdMapper.mapToMaxNativeAd(), extraInfo)
            } else {
                // A null ad is still reported, as NO_FILL, so MAX never keeps waiting on a request
                // that EvviLio answered.
                loader.maxAdViewAdapterListener?.onNativeAdLoadFailed(MaxAdapterError.NO_FILL)
            }

        }
    }

    override fun onNativeAdClicked(extraInfo: Bundle?) {
        loader.maxAdViewAdapterListener?.onNativeAdClicked(extraInfo)
    }

}
