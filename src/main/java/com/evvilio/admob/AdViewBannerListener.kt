/*
 * Performs the same banner relay as the Ad Manager listener, but for a plain AdView. A failed load
 * is reported to the impression API under the label "onAdFailedToLoad 2" and passed on as error
 * 204. A successful load resolves the size id and binds paid events to revenue reports. It then
 * sends an "onAdLoaded" report and installs a manager.BannerAdListener on the view before
 * notifying the adapter listener. The open, close and click overrides forward only while this
 * object is still the view's listener.
 */
package com.evvilio.admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.IxveTiaAdFormat

/**
 * All constructor values are read-only and copied into each report; a null item turns adapterId
 * and partner into the string "null".
 */
class AdViewBannerListener(
    private val adView: AdView,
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

        // This failure report sends the SDK message, zero revenue and an empty size id. Its event
        // label differs from the Ad Manager listener's by the trailing " 2".
        manager.apiUtils.callImpressionRequestAPI(
            data.appId.toString(),
            item?.adapterId.toString(),
            data.placementId.toString(),
            "Banner",
            "onAdFailedToLoad 2",
            adError.message,
            item?.partner.toString(),
            "SUCCESS",
            data.requestId.toString(),
            data.versionId.toString(),
            adView?.responseInfo?.responseId.toString(),
            adUnit, adNetwork, 0, adSource, "",adTag
        )

        // The adapter listener always gets code 204 here, not the code from loadAdError.
        listener.onAdViewAdLoadFailed(
            IxveTiaAdapterError(
                204,
                adError.message
            )
        )
    }

    override fun onAdLoaded() {

        fun reportAdViewRevenue(
            manager: AdMobManager,
            data: AdData,
            item: DataItem?,
            adView: AdView,
            adUnit: String,
            adNetwork: String,
            adSource: String,
            sizeId: Any,
            adTag: String,
            adValue: AdValue
        ) {
            // valueMicros is in millionths of the currency unit and is sent unscaled, as on the Ad
            // Manager path.
            val revenueValue = adValue.valueMicros

            // The revenue report reuses the size id captured when the ad loaded, not the size at
            // the moment of the paid event.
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
        // The first configured size whose width and height both equal the loaded size is used. For
        // example, 300x250 matches an entry of 300 by 250, while 300x251 matches none and leaves
        // the id empty.
        val sizeTag = item?.sizes?.find {
            it.width == loadedAdSize?.width && it.height == loadedAdSize?.height
        }
        val sizeId = sizeTag?.sizeId ?: ""

        // The paid listener is attached before the load report and before the adapter is notified,
        // so no paid event after this point is missed.
        adView.setOnPaidEventListener(OnPaidEventListener { adValue ->
            reportAdViewRevenue(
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

        // The new listener is stored on the manager and carries the resolved size id. Once it is
        // installed on the view, it receives the view's subsequent events.
        manager.bannerListener = manager.BannerAdListener(
            format,
            listener, item?.adapterId.toString(),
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
        // The adapter listener is notified only after the listener swap and the "onAdLoaded"
        // report.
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
