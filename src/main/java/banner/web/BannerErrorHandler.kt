package banner.web

/** Receives the render errors of a BannerWebView (ads.bidding.BannerErrorLogger). */
interface BannerErrorHandler {
    /** Logs [errorMessage]; the banner's listener hears onAdFailedToDisplay when [shouldNotifyListener]. */
    fun reportError(errorMessage: String, shouldNotifyListener: Boolean)
}
