package com.ixvetia.tech

import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.evvilio.ads.native_.IxveTiaNativeAd

/** Turns an IxveTia native ad into the MAX native ad handed to the host. */
class AppLovinUnifiedNativeAdMapper(private val ad: IxveTiaNativeAd) {

    /** The MAX ad carries the same assets, and binding it to the host's views binds the IxveTia ad. */
    fun mapToMaxNativeAd(): MaxNativeAd {
        val builder = MaxNativeAd.Builder()
            .setAdFormat(MaxAdFormat.NATIVE)
            .setTitle(ad.title)
            .setAdvertiser(ad.advertiser)
            .setBody(ad.body)
            .setCallToAction(ad.callToAction)
            .setIcon(toMaxImage(ad.icon))
            .setMediaView(ad.mediaView)
            .setOptionsView(ad.adChoice)
            .setMainImage(toMaxImage(ad.mainImage))
            .setStarRating(ad.starRating)
        return object : MaxNativeAd(builder) {
            override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
                return ad.prepareForInteraction(clickableViews, container)
            }
        }
    }

    private fun toMaxImage(image: IxveTiaNativeAd.IxveTiaNativeAdImage?): MaxNativeAd.MaxNativeAdImage? {
        val drawable = image?.drawable
        val uri = image?.uri
        return when {
            drawable != null -> MaxNativeAd.MaxNativeAdImage(drawable)
            uri != null -> MaxNativeAd.MaxNativeAdImage(uri)
            else -> null
        }
    }
}
