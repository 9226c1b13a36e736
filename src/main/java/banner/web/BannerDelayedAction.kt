package banner.web

import ads.bidding.BannerErrorLogger
import app.bidding.BidRequestManager

/** Run by DelayedTask once the banner has been on screen for 1 s: pings the bid's viewability URL. */
class BannerDelayedAction(private val banner: BannerWebView) : () -> Unit {
    override fun invoke() {
        (banner.listener as BannerErrorLogger?)?.let { BidRequestManager.pingUrl(it.response.viewabilityUrl) }
    }
}
