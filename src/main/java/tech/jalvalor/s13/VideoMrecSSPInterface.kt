package tech.jalvalor.s13

import android.content.Context
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * The optional video MREC provider ZZS13 looks up by reflection in init (tech.jalvalor.s8.ZZS8);
 * banner route "3" loads through it.
 */
interface VideoMrecSSPInterface {
    fun init(context: Context, onDone: () -> Unit)
    fun loadVideo(context: Context, adUnitId: String, adFormat: AdFormat, listener: VideoMrecSSPListener)
    fun destroyVideo(ad: Any)
}

/** The load result and events of a video MREC from a [VideoMrecSSPInterface]. */
interface VideoMrecSSPListener {
    fun onAdLoaded(adView: FrameLayout?, videoMrecAd: Any)
    fun onAdLoadFailed(error: AdsError)
    fun onAdClicked()
    fun onAdImpression()
}
