/*
 * Turns VAST ad markup into resolved ads: parseAdm parses the markup, collectAds walks each
 * top-level ad, and resolveAd either builds a result straight from an inline ad or follows a
 * wrapper's ad tag URI over HTTP, parses the fetched document and recurses on its first ad. As the
 * recursion unwinds, mergeWrapperChain puts each wrapper's impressions, error URLs, tracking
 * events, clicks and extensions in front of the inner result. Most failures are appended as
 * AdResult entries to one errors list shared by every call, not thrown, and wrapper failures also
 * fire that wrapper's error URLs with a code.
 */
package app.vast

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.vast4.ClickThrough
import tech.jalvalor.altenia.vast4.RequestContext
import tech.jalvalor.altenia.vast4.VastAd
import tech.jalvalor.altenia.vast4.WrapperAd

internal class VastResolver(
    private val sendDeviceHeaders: Boolean = false,
    private val deviceIp: String? = null,
    private val deviceUserAgent: String? = null,
    private val maxWrapperDepth: Int = 5,
) {

    private val parser = VastParser()
    val errorReporter = ErrorUrlDispatcher
    /**
     * Used as both the connect and the read timeout, in milliseconds, for each HTTP attempt.
     */
    private val timeoutMs: Int = 15000

    /**
     * Returns null when the ad has neither an inline nor a wrapper part, or when any wrapper step
     * fails; in the failure cases an entry is added to errors first. Depth is 0 for a top-level ad
     * and grows by one per wrapper followed.
     */
    fun resolveAd(
        ad: VastAd,
        ctx: RequestContext,
        depth: Int,
        errors: MutableList<AdResult>,
    ): ResolvedVastAd? {
        val inline = ad.inline
        if (inline != null) {
            // Inline extensions are parsed at depth 0, while a wrapper's extensions are parsed in
            // mergeWrapperChain at that wrapper's depth plus one.
            val (inlineExtensions, inlineAdvExtensions) = VastExtensionParser.parseExtensions(0, inline.extensions)
            val inlineCompanion = CreativePartitioner.partitionByCompanions(inline.creatives.filter { it.companionAds != null })
            val inlineStatic = CreativePartitioner.partitionByNonLinears(inline.creatives.filter { it.linear != null })
            return ResolvedVastAd(
                vastAd = ad,
                inline = inline,
                collectedImpressions = inline.impressions,
                collectedErrorUrls = inline.errorUrls,
                collectedVerifications = inline.adVerifications + inlineAdvExtensions,
                viewableImpression = inline.viewableImpression,
                wrapperClickThrough = null,
                wrapperLinearTrackingEvents = emptyList(),
                wrapperNonLinearTrackingEvents = emptyList(),
                wrapperCompanionTrackingEvents = emptyMap(),
                collectedExtensions = inlineExtensions,
                wrapperVideoClicks = emptyList(),
                companionsWithResource = inlineCompanion.first,
                companionsWithoutResource = inlineCompanion.second,
                iconsWithResource = inlineStatic.first,
                iconsWithoutResource = inlineStatic.second,
            )
        }

        // An ad with neither part yields null with no error here; collectAds reports it as
        // InvalidAd.
        val wrapper = ad.wrapper ?: return null

        // With the default limit of 5, wrappers met at depths 0 to 4 are followed and one reached
        // at depth 5 is rejected with code 302.
        if (depth >= maxWrapperDepth) {
            errorReporter.dispatchErrorUrlsWithCode(wrapper.errorUrls, 302, ctx)
            errors.add(WrapperDepthExceeded(maxWrapperDepth, wrapper.vastAdTagUri))
            return null
        }

        if (wrapper.vastAdTagUri.isBlank()) {
            errorReporter.dispatchErrorUrlsWithCode(wrapper.errorUrls, 301, ctx)
            errors.add(WrapperMissingAdTagUri(adId = ad.id))
            return null
        }

        // If substitution throws, the error is recorded and the raw URI is fetched anyway, so
        // resolution continues.
        val resolvedUri = try {
            MacroUtils.replaceMacros(wrapper.vastAdTagUri, MacroUtils.buildMacroValues(ctx))
        } catch (t: Throwable) {
            errors.add(UnexpectedError("macro-substitution:${wrapper.vastAdTagUri}", t))
            wrapper.vastAdTagUri
        }

        return try {
            val stream = fetchWithTimeout(resolvedUri)
            when (val outcome = parser.parse(stream)) {
                is ParseSuccess -> {
                    // Non-fatal parse exceptions are recorded against the fetched URI even when
                    // parsing succeeds.
                    outcome.parseExceptions.forEach { errors.add(ErrorMapper.toVastFailure(it, resolvedUri)) }
                    if (outcome.response.ads.isEmpty()) {
                        errorReporter.dispatchErrorUrlsWithCode(wrapper.errorUrls, 303, ctx)
                        errors.add(EmptyVastResponse(resolvedUri))
                        null
                    } else {
                        // Only the first ad of the fetched response is followed; any later ads are
                        // ignored.
                        val innerAd = outcome.response.ads.first()
                        val innerResolved = resolveAd(innerAd, ctx, depth + 1, errors)
                            ?: run {
                                // The inner call has already recorded its own error; this adds a
                                // second entry naming this wrapper's URI, and the return leaves
                                // resolveAd at once.
                                errors.add(WrapperResolutionFailed(resolvedUri, depth + 1, null))
                                return null
                            }
                        mergeWrapperChain(wrapper, innerResolved, depth + 1)
                    }
                }
                is ParseFailure -> {
                    outcome.parseExceptions.forEach { errors.add(ErrorMapper.toVastFailure(it, resolvedUri)) }
                    // A document that fails to parse is reported to the wrapper's error URLs with
                    // the same code 301 as fetch failures.
                    errorReporter.dispatchErrorUrlsWithCode(wrapper.errorUrls, 301, ctx)
                    errors.add(ErrorMapper.toVastFailure(outcome.error, resolvedUri))
                    null
                }
            }
        } catch (e: HttpFetchException) {
            // HttpFetchException keeps the HTTP status, when known, in the NetworkError; any other
            // throwable, including one from parsing, becomes WrapperResolutionFailed.
            errorReporter.dispatchErrorUrlsWithCode(wrapper.errorUrls, 301, ctx)
            errors.add(NetworkError(e.url, e.httpStatus, e.cause))
            null
        } catch (e: Throwable) {
            errorReporter.dispatchErrorUrlsWithCode(wrapper.errorUrls, 301, ctx)
            errors.add(WrapperResolutionFailed(resolvedUri, depth + 1, e))
            null
        }
    }

    /**
     * Resolves each top-level ad at depth 0 and keeps those that resolve; one ad failing or
     * throwing does not stop the others.
     */
    fun collectAds(
        outcome: ParseOutcome,
        ctx: RequestContext,
        errors: MutableList<AdResult>,
    ): List<ResolvedVastAd> {
        // "adm" tags errors that come from the supplied markup rather than from a fetched URL.
        outcome.parseExceptions.forEach { errors.add(ErrorMapper.toVastFailure(it, "adm")) }

        return when (outcome) {
            is ParseFailure -> {
                errors.add(ErrorMapper.toVastFailure(outcome.error, "adm"))
                emptyList()
            }
            is ParseSuccess -> {
                // An empty ad list is recorded as an error, and buildList then returns an empty
                // list.
                if (outcome.response.ads.isEmpty()) {
                    errors.add(EmptyVastResponse("adm"))
                }
                buildList {
                    outcome.response.ads.forEach { ad ->
                        val resolved = try {
                            val r = resolveAd(ad, ctx, depth = 0, errors)
                            // Failed wrappers also return null but have already logged their
                            // errors, so InvalidAd is added only for an ad with neither part.
                            if (r == null && ad.inline == null && ad.wrapper == null) {
                                errors.add(InvalidAd(ad.id))
                            }
                            r
                        } catch (t: Throwable) {
                            errors.add(AdResolutionFailed(ad.id, t))
                            null
                        }
                        resolved?.let { add(it) }
                    }
                }
            }
        }
    }

    /**
     * Fetches the URL with up to three attempts scheduled through ThreadManager, blocking until
     * one attempt completes the shared future or the overall timeout passes.
     */
    private fun fetchWithTimeout(url: String): InputStream {
        val trimmed = url.trim()
        // A blank URL fails before any attempt is scheduled.
        if (trimmed.isBlank()) {
            throw HttpFetchException(url, null, IllegalArgumentException("Blank URL"))
        }

        val deferred = CompletableFuture<InputStream>()
        val maxAttempts = 3

        val retryFuture = ThreadManager.runRepeatingTaskUntil(
            0L,
            5000L,
            TimeUnit.MILLISECONDS,
            maxAttempts,
            FutureCompleter(deferred),
            { attempt ->
                try {
                    deferred.complete(openHttpStream(trimmed))
                } catch (t: Throwable) {
                    // Earlier failures are dropped so a later attempt can still succeed; only an
                    // attempt numbered maxAttempts or higher completes the future with its error.
                    // A success after the future is done has no effect on CompletableFuture.
                    if (attempt >= maxAttempts) deferred.completeExceptionally(t)
                }
            },
        )

        // Three attempts times 7000 ms gives an overall wait of 21000 ms, after which a
        // TimeoutException becomes an HttpFetchException with no status.
        val totalTimeoutMs = maxAttempts * 7000L
        return try {
            deferred.get(totalTimeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            throw HttpFetchException(trimmed, null, e)
        } catch (e: ExecutionException) {
            // An HttpFetchException thrown by openHttpStream is rethrown as it is, keeping its
            // status; any other cause is wrapped with a null status.
            throw when (val cause = e.cause) {
                is HttpFetchException -> cause
                else -> HttpFetchException(trimmed, null, cause)
            }
        } finally {
            // Stops further scheduled attempts on every exit path; passing false does not
            // interrupt an attempt already running.
            retryFuture?.cancel(false)
        }
    }

    /**
     * Makes one GET request with redirects followed and the configured timeouts, and returns the
     * response body stream; each failure is raised as HttpFetchException, with the status code
     * once one is known.
     */
    private fun openHttpStream(url: String): InputStream {
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                // Each device header is sent only when sending is enabled and its value is not
                // null.
                if (sendDeviceHeaders) {
                    deviceIp?.let { setRequestProperty("X-Device-IP", it) }
                    deviceUserAgent?.let { setRequestProperty("X-Device-User-Agent", it) }
                }
            }
        } catch (t: Throwable) {
            throw HttpFetchException(url, null, t)
        }

        val code = try {
            // Reading the response code sends the request, so network errors surface here and the
            // connection is released.
            connection.responseCode
        } catch (t: Throwable) {
            connection.disconnect()
            throw HttpFetchException(url, null, t)
        }

        // Accepts 200 up to 399: a 204 or 304 passes, while a 404 or 500 disconnects and throws
        // with that code.
        if (code !in HttpURLConnection.HTTP_OK until HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect()
            throw HttpFetchException(url, code, null)
        }

        return try {
            connection.inputStream ?: error("Null input stream")
        } catch (t: Throwable) {
            throw HttpFetchException(url, code, t)
        }
    }

    /**
     * Parses markup with a default-constructed RequestContext supplying macro values for wrapper
     * URIs; anything thrown during parsing or collection becomes UnexpectedError tagged "adm" and
     * leaves the ad list empty.
     */
    fun parseAdm(adm: String): VastLoadResult {
        val ctx = RequestContext()
        val errors = mutableListOf<AdResult>()

        val ads = try {
            collectAds(parser.parseFromAdm(adm), ctx, errors)
        } catch (t: Throwable) {
            errors.add(UnexpectedError("adm", t))
            emptyList()
        }

        return VastLoadResult(ads = ads, errors = errors)
    }

    private companion object {
        /**
         * Combines one wrapper with the merged result of everything beneath it. Lists put the
         * wrapper's entries first, so after full unwinding the outermost wrapper's items lead and
         * the inline ad's come last, while single values such as the viewable impression and the
         * click-through prefer the inner side.
         */
        fun mergeWrapperChain(
            wrapper: WrapperAd,
            innerResolved: ResolvedVastAd,
            innerDepth: Int,
        ): ResolvedVastAd {
            // Takes the first creative that yields a click-through, preferring its linear
            // click-through over any companion one, which is wrapped in a ClickThrough with a null
            // first argument.
            val wrapperClickThrough = wrapper.creatives.firstNotNullOfOrNull { creative ->
                creative.linear?.videoClicks?.clickThrough
                    ?: creative.companionAds?.companions?.firstNotNullOfOrNull { it.companionClickThrough }
                        ?.let { ClickThrough(null, it) }
            }

            val wrapperLinearTrackingEvents = wrapper.creatives.flatMap { it.linear?.trackingEvents ?: emptyList() }
            val wrapperNonLinearTrackingEvents = wrapper.creatives.flatMap { it.nonLinearAds?.trackingEvents ?: emptyList() }
            val wrapperVideoClicks = wrapper.creatives.mapNotNull { it.linear?.videoClicks }
            // Companions with no tracking events are dropped before grouping, so two companions
            // sharing an id such as "c1" give one key whose list joins both sets of events.
            val wrapperCompanionTrackingEvents = wrapper.creatives
                .flatMap { it.companionAds?.companions ?: emptyList() }
                .filter { it.trackingEvents.isNotEmpty() }
                .groupBy { it.id }
                .mapValues { (_, companions) -> companions.flatMap { it.trackingEvents } }

            val (ext, advExt) = VastExtensionParser.parseExtensions(innerDepth, wrapper.extensions)

            // For an id on both sides, this wrapper's events come before the inner ones; ids on
            // only one side are kept unchanged.
            val mergedCompanionTracking = wrapperCompanionTrackingEvents.toMutableMap()
            innerResolved.wrapperCompanionTrackingEvents.forEach { (k, v) ->
                mergedCompanionTracking[k] = mergedCompanionTracking[k]?.plus(v) ?: v
            }

            // The wrapper's own creatives are split the same way as inline ones and placed ahead
            // of the inner results below.
            val wraStatic = CreativePartitioner.partitionByNonLinears(wrapper.creatives.filter { it.linear != null })
            val wraCompanion = CreativePartitioner.partitionByCompanions(wrapper.creatives.filter { it.companionAds != null })

            return ResolvedVastAd(
                vastAd = innerResolved.vastAd,
                inline = innerResolved.inline,
                collectedImpressions = wrapper.impressions + innerResolved.collectedImpressions,
                collectedErrorUrls = wrapper.errorUrls + innerResolved.collectedErrorUrls,
                collectedVerifications = wrapper.adVerifications + advExt + innerResolved.collectedVerifications,
                viewableImpression = innerResolved.viewableImpression ?: wrapper.viewableImpression,
                wrapperClickThrough = innerResolved.wrapperClickThrough ?: wrapperClickThrough,
                wrapperLinearTrackingEvents = wrapperLinearTrackingEvents + innerResolved.wrapperLinearTrackingEvents,
                wrapperNonLinearTrackingEvents = wrapperNonLinearTrackingEvents + innerResolved.wrapperNonLinearTrackingEvents,
                wrapperCompanionTrackingEvents = mergedCompanionTracking,
                collectedExtensions = ext + innerResolved.collectedExtensions,
                wrapperVideoClicks = wrapperVideoClicks + innerResolved.wrapperVideoClicks,
                companionsWithResource = wraCompanion.first + innerResolved.companionsWithResource,
                companionsWithoutResource = wraCompanion.second + innerResolved.companionsWithoutResource,
                iconsWithResource = wraStatic.first + innerResolved.iconsWithResource,
                iconsWithoutResource = wraStatic.second + innerResolved.iconsWithoutResource,
            )
        }
    }
}
