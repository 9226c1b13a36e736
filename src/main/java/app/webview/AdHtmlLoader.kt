/*
 * Fills a video ad HTML template and loads it into the activity's web view, acting as a callback
 * that receives the template text, or null when reading it failed. The privacy icon comes from the
 * local icon, then the resource icon, then a bundled asset. The video source is the local file, or
 * the cached URL only while the network is up. Any failure reports error 900 to the shared
 * listener and finishes the activity.
 */
package app.webview

import tech.jalvalor.altenia.vast.ShowFullScreenVideo

class AdHtmlLoader(
    private val assetName: String,
    private val videoActivity: ShowFullScreenVideo,
    private val videoType: String,
    private val cachedVideoUrl: String
) : (String?) -> Unit {

    override fun invoke(html: String?) {
        if (html == null) {
            ShowFullScreenVideo.adEventListener?.onError(900, "Failed to read $assetName from assets")
            videoActivity.finish()
            return
        }

        try {
            val iconUrl: String = when {
                videoActivity.localIconUrl.isNotEmpty() -> videoActivity.localIconUrl
                videoActivity.iconResourceUrl.isNotEmpty() -> videoActivity.iconResourceUrl
                else -> "file:///android_asset/crackle_privacy.png"
            }

            // Each replace swaps every occurrence of its placeholder, and a placeholder missing
            // from the template just leaves the text unchanged.
            val htmlWithIcon = html
                .replace("VIDEO_TYPE", videoType)
                .replace("PRIVACY_IMG", iconUrl)

            val finalHtml = if (videoActivity.localVideoUrl != "") {
                htmlWithIcon.replace("URL_PLACEHOLDER", videoActivity.localVideoUrl)
            } else {
                // The network flag is read only when there is no local file, so a downloaded video
                // still plays offline.
                if (videoActivity.networkConnected.get()) {
                    htmlWithIcon.replace("URL_PLACEHOLDER", cachedVideoUrl)
                } else {
                    ShowFullScreenVideo.adEventListener?.onError(900, "NETWORK ISSUE FAILED TO CACHE Video Ad ")
                    videoActivity.finish()
                    return
                }
            }

            // readyTime is stamped just before the load starts, after every exit path above has
            // been passed.
            videoActivity.readyTime = System.currentTimeMillis()
            videoActivity.webView?.loadDataWithBaseURL(null, finalHtml, "text/html", "UTF-8", null)
        } catch (t: Throwable) {
            ShowFullScreenVideo.adEventListener?.onError(900, "${t.message}\n${t.stackTrace.joinToString("\n")}")
            videoActivity.finish()
        }
    }
}
