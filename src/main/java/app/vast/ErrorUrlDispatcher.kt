package app.vast

import kotlinx.coroutines.launch
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.vast4.RequestContext

/** Dispatches VAST error tracking URLs */
object ErrorUrlDispatcher {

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
                    sendTrackingUrl(MacroUtils.replaceMacros(template, MacroUtils.buildMacroValues(contextWithError)))
                }
            }
        } catch (_: Throwable) {
            // Silent failure for error tracking
        }
    }

    /**
     * Dispatch error tracking URLs after macro processing
     * with [adRequestCtx], or with an empty context when none is given
     */
    fun dispatchErrorUrls(
        errorUrls: List<String>?,
        adRequestCtx: RequestContext? = null,
    ) {
        try {
            // Null and empty lists return before any macro work.
            if (errorUrls.isNullOrEmpty()) return
            // Without a context, macros are filled from a default RequestContext.
            val processed = MacroUtils.replaceMacrosInUrls(errorUrls, adRequestCtx ?: RequestContext())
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
