/*
 * Collects a layout resource and one view id per asset through a chained builder, then freezes
 * them into an immutable binder. The private constructor makes build() the only way to get one.
 * Each setter returns the same Builder, so calls chain in any order, and a later call for the same
 * asset overwrites the earlier id.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import androidx.annotation.Keep

/**
 * Tells an SSP which layout to inflate for a native ad and which view in it takes each asset.
 * An id of -1 means the layout has no view for that asset.
 */
@Keep
class CrackleNativeAdViewBinder private constructor(
    val layoutResourceId: Int,
    val headlineTextViewId: Int,
    val bodyTextViewId: Int,
    val advertiserTextViewId: Int,
    val iconImageViewId: Int,
    val callToActionButtonId: Int,
    val mediaContentViewGroupId: Int,
    val starRatingContentViewGroupId: Int,
    val optionsContentViewGroupId: Int
) {

    /**
     * The layout resource id is required up front, while every asset id changes only through the
     * setters a caller invokes.
     */
    @Keep
    class Builder(private val layoutResourceId: Int) {
        /**
         * Every asset id below starts at -1, and one left untouched reaches build() as is.
         */
        private var headlineTextViewId = -1
        private var bodyTextViewId = -1
        private var advertiserTextViewId = -1
        private var iconImageViewId = -1
        private var callToActionButtonId = -1
        private var mediaContentViewGroupId = -1
        private var starRatingContentViewGroupId = -1
        private var optionsContentViewGroupId = -1

        /**
         * Setters store the id without checking it, so passing -1 explicitly clears an earlier
         * setting.
         */
        fun setHeadlineTextViewId(id: Int): Builder = apply { headlineTextViewId = id }

        fun setBodyTextViewId(id: Int): Builder = apply { bodyTextViewId = id }

        fun setAdvertiserTextViewId(id: Int): Builder = apply { advertiserTextViewId = id }

        fun setIconImageViewId(id: Int): Builder = apply { iconImageViewId = id }

        fun setCallToActionButtonId(id: Int): Builder = apply { callToActionButtonId = id }

        fun setMediaContentViewGroupId(id: Int): Builder = apply { mediaContentViewGroupId = id }

        fun setStarRatingContentViewGroupId(id: Int): Builder = apply { starRatingContentViewGroupId = id }

        fun setOptionsContentViewGroupId(id: Int): Builder = apply { optionsContentViewGroupId = id }

        /**
         * Copies the current ids into a new binder. The Builder stays usable, so calling build()
         * again after more setters gives a separate binder and leaves the first unchanged.
         */
        fun build(): CrackleNativeAdViewBinder =
            CrackleNativeAdViewBinder(
                layoutResourceId,
                headlineTextViewId,
                bodyTextViewId,
                advertiserTextViewId,
                iconImageViewId,
                callToActionButtonId,
                mediaContentViewGroupId,
                starRatingContentViewGroupId,
                optionsContentViewGroupId
            )
    }
}
