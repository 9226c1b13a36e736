package app.webview

import tech.jalvalor.altenia.vast.ShowFullScreenVideo

/** Run by DelayedTask once the full-screen video has been on screen for 2 seconds. */
class ViewabilityObserver : () -> Unit {
    override fun invoke() {
        try {
            ShowFullScreenVideo.adEventListener?.onAdViewabilityGenerated()
        } catch (_: Throwable) {
        }
    }
}
