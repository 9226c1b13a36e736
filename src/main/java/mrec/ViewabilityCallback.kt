package mrec

import app.vast.ErrorUrlDispatcher
import tech.jalvalor.altenia.ads.CrackleRtbMrecVideo
import tech.jalvalor.altenia.vast4.ActiveView

/**
 * Run by DelayedTask once the MREC video has been on screen for 2 s: tells the listener (which
 * pings the bid's viewability URL) and sends the VAST viewable impression and ActiveView viewable
 * URLs.
 */
class ViewabilityCallback(private val video: CrackleRtbMrecVideo) : () -> Unit {
    override fun invoke() {
        try {
            video.listener?.onAdViewabilityGenerated()
            if (video.vastDocument?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(video.vastAd?.viewableImpression?.viewableUrls, video.adReport)
                val viewableUrls = video.vastAd?.collectedExtensions?.filterIsInstance<ActiveView>()
                    ?.mapNotNull { it.viewableImpressionUrl }
                ErrorUrlDispatcher.dispatchErrorUrls(viewableUrls, video.adReport)
            }
        } catch (_: Throwable) {
        }
    }
}
