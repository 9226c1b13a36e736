package app.vast

import kotlinx.coroutines.launch
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.vast4.RequestContext

/** Dispatches VAST error tracking URLs */
class ErrorUrlDispatcher {

    /**
     * Dispatch error tracking URLs with an error code applied to the request context
     * @param errorUrls List of error URL templates
     * @param errorCode VAST error code
     * @param context Request context for the URLs
     */
    fun dispatchErrorUrlsWithCode(
        errorUrls: List<String>,
        errorCode: Int,
        context: RequestContext,
    ) {
        try {
            // The code is applied once, so every template sees the same context.
            val contextWithError = context.withErrorCode(errorCode)
            // One launch per template. An empty list launches nothing.
            errorUrls.forEach { template ->
                ThreadManager.sdkIOScope.launch {
                    // The outer try only covers launching, so it does not catch an exception
                    // thrown here.
                    sendTrackingUrl(MacroUtils.replaceMacros(template, contextWithError))
                }
            }
        } catch (_: Throwable) {
            // Silent failure for error tracking
        }
    }

    /**
     * Dispatch error tracking URLs after macro processing
     * with [context], or with an empty context when none is given
     */
    fun dispatchErrorUrls(
        urls: List<String>?,
        context: RequestContext? = null,
    ) {
        try {
            // Null and empty lists return before any macro work.
            if (urls.isNullOrEmpty()) return
            // Without a context, macros are filled from a default RequestContext.
            val processed = MacroUtils.replaceMacrosInUrls(urls, context ?: RequestContext())
            processed.forEach { url ->
                ThreadManager.sdkIOScope.launch {
                    // Failures inside the coroutine are swallowed here, because the outer try does
                    // not reach them.
                    try {
                        sendTrackingUrl(url)
                    } catch (_: Throwable) {
                        // Silent failure for error tracking
                    }
                }
            }
        } catch (_: Throwable) {
            // Silent failure for error tracking
        }
    }
}
