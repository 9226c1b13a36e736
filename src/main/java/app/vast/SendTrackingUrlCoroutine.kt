package app.vast

import kotlinx.coroutines.launch
import tech.jalvalor.altenia.core.domain.manager.ThreadManager

/** Hands [url] to the SDK IO scope; null or empty URLs are skipped. */
suspend fun sendTrackingUrl(url: String?) {
    if (url.isNullOrEmpty()) return
    var request: Any? = null
    // Launches and returns at once. The caller never waits for the request.
    ThreadManager.sdkIOScope.launch {
        request = TrackingRequest.fire(url)
    }
}
