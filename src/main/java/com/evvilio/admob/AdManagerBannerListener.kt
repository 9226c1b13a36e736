/*
 * Relays banner events from a Google Ad Manager view to the adapter listener and reports each
 * stage to the impression API through manager.apiUtils. A failed load is reported and then
 * forwarded as error 204. A successful load first works out the configured size id for the
 * rendered size and hooks paid events to revenue reports. It then sends an "onAdLoaded" report and
 * swaps the view's listener for a manager.BannerAdListener built from the same request context.
 * Only after that does it tell the adapter listener the ad is ready.
 */
package com.evvilio.admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.IxveTiaAdFormat

/**
 * The request context (app, placement, adapter row, unit, network, source, tag) is echoed
 * unchanged into every report. When item is null, adapterId and partner are sent as the text
 * "null", because toString is called on a null receiver.
 */
class AdManagerBannerListener(
    private val adView: AdManagerAdView,
    private val item: DataItem?,
    private val manager: AdMobManager,
    private val data: AdData,
    private val adUnit: String,
    private val adNetwork: String,
    private val adSource: String,
    private val adTag: String,
    private val format: IxveTiaAdFormat,
    private val listener: IxveTiaAdViewAdapterListener
) : AdListener() {

    override fun onAdFailedToLoad(adError: LoadAdError) {

        // In the failure report the SDK error message goes in the message slot, revenue is 0 and
        // the size id is empty, since no size was served.
        manager.apiUtils.callImpressionRequestAPI(
            data.appId.toString(),
            item?.adapterId.toString(),
            data.placementId.toString(),
            "Banner",
            "onAdFailedToLoad",
            adError.message,
            item?.partner.toString(),
            "SUCCESS",
            data.requestId.toString(),
             data.versionId.toString(),
            adView?.responseInfo?.responseId.toString(),
            adUnit, adNetwork, 0,adSource,"",adTag
        )

        // Every load failure reaches the adapter listener as code 204, whatever code the
        // LoadAdError itself carried.
        listener.onAdViewAdLoadFailed(
            IxveTiaAdapterError(
                204,
                adError.message
            )
        )
    }

    override fun onAdLoaded() {
        fun reportAdManagerRevenue(
            manager: AdMobManager,
            data: AdData,
            item: DataItem?,
            adView: AdManagerAdView,
            adUnit: String,
            adNetwork: String,
            adSource: String,
            sizeId: Any,
            adTag: String,
            adValue: AdValue
        ) {
            // valueMicros is a Long in millionths of the currency unit and is sent unscaled, so a
            // paid event worth 0.0025 is reported as 2500.
            val revenueValue = adValue.valueMicros

            manager.apiUtils.callImpressionRequestAPI(
                data.appId.toString(),
                item?.adapterId.toString(),
                data.placementId.toString(),
                "Banner",
                "revenue",
                "",
                item?.partner.toString(),
                "SUCCESS",
                data.requestId.toString(),
                data.versionId.toString(),
                adView.responseInfo?.responseId.toString(),
                adUnit,
                adNetwork,
                revenueValue,
                adSource,
                sizeId.toString(),
                adTag
            )
        }

        val loadedAdSize = adView.adSize
        // The rendered size is matched by exact width and height, and the first hit wins. For
        // example, a 320x50 ad picks the entry listing 320 and 50.
        val sizeTag = item?.sizes?.find {
            it.width == loadedAdSize?.width && it.height == loadedAdSize?.height
        }
        // With no match, or no item at all, the size id falls back to an empty string in every
        // report below.
        val sizeId = sizeTag?.sizeId ?: ""

        // The paid listener is registered before the load is announced, so any later paid event is
        // reported with the size id resolved above.
        adView.setOnPaidEventListener(OnPaidEventListener { adValue ->
            reportAdManagerRevenue(
                manager,
                data,
                item,
                adView,
                adUnit,
                adNetwork,
                adSource,
                sizeId,
                adTag,
                adValue
            )
        })

// success API
        manager.apiUtils.callImpressionRequestAPI(
            data.appId.toString(),
            item?.adapterId.toString(),
            data.placementId.toString(),
            "Banner",
            "onAdLoaded",
            "",
            item?.partner.toString(),
            "SUCCESS",
            data.requestId.toString(),
            data.versionId.toString(),
            adView.responseInfo?.responseId.toString(),
            adUnit,
            adNetwork,
            0,
            adSource,
            sizeId.toString(),
            adTag
        )

        // This replaces the current object as the view's listener, so later open, close and click
        // events reach the manager's listener instead of the overrides below.
        manager.bannerListener = manager.BannerAdListener(
            format,
            listener,
            item?.adapterId.toString(),
            item?.partner.toString(),
            data,
            adView.responseInfo?.responseId,
            adUnit,
            adNetwork,
            adSource,
            sizeId.toString(),
            adTag
        )

        manager.bannerListener?.let { adView.adListener = it }
        // This call comes last, after revenue wiring, the load report and the listener swap, so
        // the adapter listener receives a view that is already fully hooked up.
        listener.onAdViewAdLoaded(adView)
    }

    override fun onAdOpened() {
        listener.onAdViewAdDisplayed()
    }

    override fun onAdClosed() {
        listener.onAdViewAdHidden()
    }

    override fun onAdClicked() {
        listener.onAdViewAdClicked()
    }
}
