/*
 * Starts one MAX banner load through EvviLio. It registers the Activity, maps the MAX format,
 * records the request payload in AdRequestPayloadHolder, then calls loadAdViewAd with
 * adViewDataListener so the results flow back to MAX. Unlike the interstitial loader, it arms no
 * timeout and runs at once with the Activity it was given.
 */
package com.ixvetia.tech

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.evvilio.adapter.EvviLioMediationAdapter
import com.evvilio.network.AdRequestPayload
import com.evvilio.network.AdRequestPayloadHolder
import com.evvilio.tapmindsads.AdapterActivityHolder
import com.evvilio.tapmindsads.IxveTiaAdFormat
import java.util.Locale

/**
 * Bridges one MAX banner, leader or MREC request to EvviLio; its events reach MAX through
 * [adViewDataListener].
 */
class AppLovinBannerCustomEventLoader(
    private val maxAdapterResponseParameters: MaxAdapterResponseParameters?,
    private val maxAdFormat: MaxAdFormat,
    private val activity: Activity,
    private val adViewDataListener: AdViewDataListener
) {

    fun loadAdd() {
        AdapterActivityHolder.register(activity)
        // Compares MaxAdFormat by identity: MREC and LEADER map across, and any other format,
        // BANNER included, loads as IxveTiaAdFormat.BANNER, whose value "Banner" goes into the
        // payload.
        val adFormat = when {
            maxAdFormat === MaxAdFormat.MREC -> IxveTiaAdFormat.MREC
            maxAdFormat === MaxAdFormat.LEADER -> IxveTiaAdFormat.LEADER
            else -> IxveTiaAdFormat.BANNER
        }
        val placement = GeoProviderAppLovin.getPlacementName(maxAdapterResponseParameters?.customParameters, "")
        val appinfo = GeoProviderAppLovin.getAppInfo(activity)
        // Stored before loadAdViewAd is called, because the holder keeps only the latest request's
        // payload.
        AdRequestPayloadHolder.setPlayLoad(
            AdRequestPayload(
                appinfo.appName,
                placement.placementName,
                appinfo.versionName,
                adFormat.value,
                Locale.getDefault().country,
                appinfo.packageName,
                "AppLovinBannerCustomEventLoader",
                "2.1.16",
                appinfo.versionCode,
                "AppLovin",
                placement.placementFlag,
                isDebuggable = appinfo.isDebuggable
            )
        )
        EvviLioMediationAdapter.getInstance().loadAdViewAd(AppLovinAdapterResponseParameters(maxAdapterResponseParameters), adFormat, activity, adViewDataListener)
    }
}
