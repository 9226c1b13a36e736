package tech.jalvalor.core_sdk.ads.nativeads

import ad.cache.AdCache
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep

/**
 * Binds a native ad to views that AppLovin MAX has already laid out. The work is done by the SSP
 * registered under the ad's name, through its showMaxNativeAd; with no such SSP nothing is bound.
 *
 * The view the SSP returns becomes this view's child when it has no parent yet (the case where
 * mainView is given and this view is added to MAX's ad view). When the SSP has already put it in
 * the media view's place, it is left there.
 */
@Keep
class CrackleMaxNativeAdView(
    context: Context,
    ad: CrackleNativeAd,
    mainView: View?,
    container: ViewGroup,
    mediaView: View?,
    clickableViews: List<View>
) : FrameLayout(context) {

    init {
        val adView = AdCache.getSspMap()[ad.name]
            ?.showMaxNativeAd(context, ad, mainView, container, mediaView, clickableViews)
        if (adView != null && adView.parent == null) {
            addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }
}
