/*
 * Callback that puts the privacy icon URL into an HTML template and shows it in the activity's web
 * view. The icon source falls back from the local icon to the resource icon to a bundled asset.
 * The load is posted to the main thread, and a null template or any failure closes the ad with an
 * empty reason and finishes the activity.
 */
package app.webview

import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.vast.ShowFullScreenVideo

class PrivacyHtmlLoader(private val videoActivity: ShowFullScreenVideo) : (String?) -> Unit {

    override fun invoke(html: String?) {
        injectPrivacyHtml(html)
    }

    companion object {
        /**
         * A failed load here is also handled as a close, matching the failures in
         * injectPrivacyHtml.
         */
        fun loadHtmlInWebView(videoActivity: ShowFullScreenVideo, modifiedHtml: String) {
            try {
                videoActivity.webView?.loadDataWithBaseURL(
                    null, modifiedHtml, "text/html", "UTF-8", null)
            } catch (_: Throwable) {
                ShowFullScreenVideo.adEventListener?.onClose("")
                videoActivity.finish()
            }
        }
    }

    fun injectPrivacyHtml(html: String?) {
        if (html == null) {
            ShowFullScreenVideo.adEventListener?.onClose("")
            videoActivity.finish()
            return
        }

        try {
            val imageUrl: String = when {
                videoActivity.localIconUrl.isNotEmpty() -> videoActivity.localIconUrl
                videoActivity.iconResourceUrl.isNotEmpty() -> videoActivity.iconResourceUrl
                else -> "file:///android_asset/crackle_privacy.png"
            }
            val modifiedHtml = html.replace("PRIVACY_IMG", imageUrl)
            // WebView methods must run on the UI thread, so the load is handed to the main thread
            // instead of being done inline.
            ThreadManager.runOnMainThread {
                loadHtmlInWebView(videoActivity = videoActivity, modifiedHtml = modifiedHtml)
            }
        } catch (_: Throwable) {
            ShowFullScreenVideo.adEventListener?.onClose("")
            videoActivity.finish()
        }
    }
}
