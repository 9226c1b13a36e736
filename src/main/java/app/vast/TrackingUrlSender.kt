/*
 * Expands macros in a tracking URL, using values built from the request context, and fires the URL
 * as a background request on the SDK IO coroutine scope. send returns without waiting for the
 * request, and any error while preparing or launching it is swallowed.
 */
package app.vast

import kotlinx.coroutines.launch
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.vast4.RequestContext

class TrackingUrlSender(
    private val owner: ErrorUrlDispatcher,
    private val rawUrl: String,
    private val request: RequestContext
) {
    fun send() {
        try {
            // Falls back to the raw URL when macro replacement fails.
            var url: String? = rawUrl
            try {
                url = MacroUtils.replaceMacros(
                    rawUrl, MacroUtils.buildMacroValues(request)
                )
            } catch (ignored: Throwable) {
                url = rawUrl
            }
            if (url == null || url.length == 0) return

            var response: Any? = null
            ThreadManager.sdkIOScope.launch { response = TrackingRequest.fire(url) }
        } catch (ignored: Throwable) {
        }
    }
}
