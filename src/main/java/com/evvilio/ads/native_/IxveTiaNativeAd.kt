/*
 * Holds a native ad's assets as read-only values copied from a Builder when the ad is constructed,
 * so later Builder calls do not change an ad already built. Callers fill the Builder with chained
 * setters, each returning the same Builder, pass it to the constructor, then call
 * prepareForInteraction to bind the host's clickable views. Images are IxveTiaNativeAdImage values
 * that carry a drawable or a URI, never both.
 */
package com.evvilio.ads.native_

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.evvilio.tapmindsads.IxveTiaAdFormat

/**
 * A native ad handed to the host: the assets set on its [Builder]. Subclasses bind the ad to the
 * host's views in [prepareForInteraction].
 */
open class IxveTiaNativeAd(builder: Builder) {
    val format: IxveTiaAdFormat? = builder.adFormat
    val hasVideoContent: Boolean = builder.hasVideoContent
    val adChoice: View? = builder.adChoice
    val title: String? = builder.title
    val advertiser: String? = builder.advertiser
    val body: String? = builder.body
    val callToAction: String? = builder.callToAction
    val store: String? = builder.store
    val price: String? = builder.price
    val starRating: Double? = builder.starRating
    val icon: IxveTiaNativeAdImage? = builder.icon
    val mainImage: IxveTiaNativeAdImage? = builder.mainImage
    val mediaView: View? = builder.mediaView
    /**
     * Stays 0.0 unless setMediaContentAspectRatio was called, while starRating and the other
     * nullable assets stay null when their setter was never called.
     */
    val mediaContentAspectRatio: Float = builder.mediaContentAspectRatio

    /** Binds the ad to the host's views; the base class binds nothing and returns false. */
    open fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        return false
    }

    class Builder {
        @JvmField internal var adFormat: IxveTiaAdFormat? = null
        @JvmField internal var hasVideoContent = false
        @JvmField internal var adChoice: View? = null
        @JvmField internal var title: String? = null
        @JvmField internal var advertiser: String? = null
        @JvmField internal var body: String? = null
        @JvmField internal var callToAction: String? = null
        @JvmField internal var store: String? = null
        @JvmField internal var price: String? = null
        @JvmField internal var starRating: Double? = null
        @JvmField internal var icon: IxveTiaNativeAdImage? = null
        @JvmField internal var mainImage: IxveTiaNativeAdImage? = null
        @JvmField internal var mediaView: View? = null
        @JvmField internal var mediaContentAspectRatio = 0.0f

        /**
         * Every setter takes a non-null value, so an asset once set cannot be cleared back to null
         * through the Builder; call order does not matter, and a repeated call keeps the last
         * value.
         */
        fun setAdFormat(adFormat: IxveTiaAdFormat): Builder { this.adFormat = adFormat; return this }

        fun setHasVideoContent(hasVideoContent: Boolean): Builder { this.hasVideoContent = hasVideoContent; return this }

        fun setAdChoise(adChoice: View): Builder { this.adChoice = adChoice; return this }

        fun setTitle(title: String): Builder { this.title = title; return this }

        fun setAdvertiser(advertiser: String): Builder { this.advertiser = advertiser; return this }

        fun setBody(body: String): Builder { this.body = body; return this }

        fun setCallToAction(callToAction: String): Builder { this.callToAction = callToAction; return this }

        fun setStore(store: String): Builder { this.store = store; return this }

        fun setPrice(price: String): Builder { this.price = price; return this }

        fun setStarRating(starRating: Double): Builder { this.starRating = starRating; return this }

        fun setIcon(icon: IxveTiaNativeAdImage): Builder { this.icon = icon; return this }

        fun setMainImage(mainImage: IxveTiaNativeAdImage): Builder { this.mainImage = mainImage; return this }

        fun setMediaView(mediaView: View): Builder { this.mediaView = mediaView; return this }

        fun setMediaContentAspectRatio(ratio: Float): Builder { this.mediaContentAspectRatio = ratio; return this }
    }

    /** An image asset given either as a drawable or as a URI. */
    class IxveTiaNativeAdImage {
        /**
         * Exactly one of drawable and uri is non-null, fixed by whichever constructor built the
         * image.
         */
        val drawable: Drawable?
        val uri: Uri?

        constructor(drawable: Drawable) {
            this.drawable = drawable
            this.uri = null
        }

        constructor(uri: Uri) {
            this.drawable = null
            this.uri = uri
        }
    }
}
