/*
 * Fills VAST tracking-URL macros with values for a request. replaceMacrosInUrls builds one
 * token-to-value map from the RequestContext and TrackingHelper. replaceMacros then looks for each
 * token in three spellings (bracketed, percent-encoded once, and percent-encoded twice) and
 * inserts the value encoded to match. Every public function catches Throwable and falls back to
 * its input, an empty string, a fixed list or a partial map.
 */
package app.vast

import android.os.Build
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ads.util.TrackingHelper
import tech.jalvalor.altenia.vast4.RequestContext

object MacroUtils {

    /** ISO-8601 UTC timestamp, or an empty string on failure. */
    fun currentTimestamp(): String {
        // On API 26+ Instant.toString gives ISO-8601 in UTC. Older devices produce the same shape
        // with a fixed millisecond pattern, using a new formatter on each call because
        // SimpleDateFormat is not thread-safe.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant.now().toString()
            } else {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.format(Date())
            }
        } catch (e: Throwable) {
            ""
        }
    }

    // Encoding types for macro values
    private const val ENC_NONE = 0       // raw value
    private const val ENC_ONCE = 1       // URL-encoded once, spaces as %20
    private const val ENC_TWICE = 2      // URL-encoded twice, remaining + converted to %20

    /**
     * URLEncoder writes spaces as '+', which is rewritten to %20. For example, "a b" becomes
     * "a%20b" when encoded once and "a%2520b" when encoded twice, because the second pass encodes
     * each '%'. Unknown codes and failures return the value unchanged.
     */
    fun encodeMacroValue(encoding: Int, value: String): String {
        return try {
            when (encoding) {
                ENC_NONE -> value
                ENC_ONCE -> URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                ENC_TWICE -> URLEncoder.encode(
                    URLEncoder.encode(value, "UTF-8").replace("+", "%20"),
                    "UTF-8"
                ).replace("+", "%20")
                else -> value
            }
        } catch (e: Throwable) {
            value
        }
    }

    /**
     * Replaces VAST macros like [TIMESTAMP] or [ERRORCODE] with provided values.
     * Handles URL-encoded macro variants.
     */
    fun replaceMacros(url: String, macroValues: Map<String, String>): String {
        return try {
            var result = url
            // Entries are applied in map order, so a substituted value that contains a later key's
            // token is itself replaced.
            for ((key, value) in macroValues) {
                val variants = macroVariants(key)
                for ((variant, encoding) in variants) {
                    // Matching ignores case, so "[timestamp]" and "%5btimestamp%5d" are replaced
                    // too. The value is encoded to the same depth as the variant that matched.
                    if (result.contains(variant, ignoreCase = true)) {
                        result = result.replace(variant, encodeMacroValue(encoding, value), ignoreCase = true)
                    }
                }
            }
            result
        } catch (e: Throwable) {
            url
        }
    }

    /**
     * Generate URL-encoded variants of a macro for replacement.
     * Checks both raw e.g. "[ERRORCODE]" and URL-encoded e.g. "%5BERRORCODE%5D".
     */
    fun macroVariants(macro: String): List<Pair<String, Int>> {
        return try {
            // Strip brackets for re-encoding
            val inner = macro.removeSurrounding("[", "]")
            listOf(
                macro to ENC_NONE,
                "%5B$inner%5D" to ENC_ONCE,
                "%255B$inner%255D" to ENC_TWICE
            )
        } catch (e: Throwable) {
            listOf("macro" to ENC_NONE)
        }
    }

    /**
     * Macro-replace all URLs in a list using the given request context.
     */
    fun replaceMacrosInUrls(urls: List<String>, context: RequestContext): List<String> {
        return try {
            // The value map is built once per call and shared by every URL. A failure returns the
            // URLs unchanged.
            val macroValues = buildMacroValues(context)
            urls.map { replaceMacros(it, macroValues) }
        } catch (e: Throwable) {
            urls
        }
    }

    /**
     * Build the full macro value map for a given [RequestContext].
     * Used by [replaceMacrosInUrls].
     */
    fun buildMacroValues(context: RequestContext): Map<String, String> {
        val macros = buildMap<String, String> {
            // The try sits inside buildMap, so if one put throws, the entries added before it are
            // kept and the rest are missing.
            try {
                put("[TIMESTAMP]", currentTimestamp())
                // An eight-digit random number from 10000000 to 99999999, or empty if generation
                // fails.
                val cachebust = try { (10000000..99999999).random().toString() } catch (e: Throwable) { "" }
                put("[CACHEBUSTING]", cachebust)
                put("[CONTENTPLAYHEAD]", "-1")
                put("[MEDIAPLAYHEAD]", "-1")
                put("[ADCATEGORIES]", TrackingHelper.creativeUrlE)
                put("[BLOCKEDADCATEGORIES]", TrackingHelper.creativeUrlF)
                put("[ADCOUNT]", "1")
                put("[ADTYPE]", "video")
                // Context fields that are null fall back to fixed default strings.
                put("[TRANSACTIONID]", context.transactionId ?: "-2")
                put("[PLACEMENTTYPE]", context.placementType?.toString() ?: "3")
                put("[UNIVERSALADID]", "-2")
                put("[BREAKPOSITION]", "-1")
                put("[BREAKMAXDURATION]", "-1")
                put("[BREAKMAXADS]", "-1")
                put("[BREAKMINADLENGTH]", "-1")
                put("[BREAKMAXADLENGTH]", "-1")
                put("[IFA]", TrackingHelper.encryptionInput)
                put("[IFATYPE]", "aaid")
                put("[CLIENTUA]", "AlteNia/1.0 AlteNiaVast/2.2.20")
                put("[SERVERUA]", "-2")
                put("[DEVICEUA]", TrackingHelper.clickUrl)
                put("[SERVERSIDE]", "0")
                put("[DEVICEIP]", "-2")
                put("[LATLONG]", "-2")
                put("[DOMAIN]", TrackingHelper.creativeUrlG)
                put("[APPBUNDLE]", TrackingHelper.cachedConfigA)
                put("[STOREID]", TrackingHelper.cachedConfigA)
                put("[STOREURL]", TrackingHelper.creativeUrlD)
                put("[PAGEURL]", "0")
                put("[VASTVERSIONS]", "2,3,4,5,6,7,8,11,12,13,14,15,16")
                put("[APIFRAMEWORKS]", "3,5,7")
                put("[EXTENSIONS]", "AdVerifications")
                put("[VERIFICATIONVENDORS]", "-2")
                put("[OMIDPARTNER]", "crackletech/1.5.2")
                put("[MEDIAMIME]", "video/mp4,video/webm,video/x-quicktime,video/3gpp,application/x-mpegURL,application/dash+xml")
                put("[PLAYERCAPABILITIES]", "skip,mute,icon")
                put("[CLICKTYPE]", "1")
                put("[PLAYERSTATE]", context.playerState ?: "-1")
                put("[INVENTORYSTATE]", TrackingHelper.creativeUrlH)
                put("[PLAYERSIZE]", context.videoSize ?: "-1")
                put("[ADPLAYHEAD]", "-1")
                put("[ASSETURI]", context.mediaUrl ?: "-2")
                put("[CONTENTID]", "-1")
                put("[CONTENTURI]", "-1")
                put("[PODSEQUENCE]", "1")
                put("[ADSERVINGID]", "-2")
                put("[CLICKPOS]", context.clickPosition ?: "-1")
                put("[ERRORCODE]", context.errorCode?.toString() ?: "900")
                put("[REASON]", context.reason?.toString() ?: "-1")
                put("[LIMITADTRACKING]", "0")
                // Each non-zero counter adds its label, so the value is "gdpr,coppa", a single
                // label, or an empty string when both counters are zero.
                val regs = buildList {
                    if (TrackingHelper.viewCounter.get() != 0) add("gdpr")
                    if (TrackingHelper.viewCounterAlt.get() != 0) add("coppa")
                }
                put("[REGULATIONS]", regs.joinToString(","))
                put("[GDPRCONSENT]", TrackingHelper.cachedConfigB)
                put("[PLAYBACKMETHODS]", TrackingHelper.playbackMethods)
                put("[CONTENTCAT]", TrackingHelper.creativeUrlA)
                put("[GPPSTRING]", TrackingHelper.cachedConfigC)
                put("[GPPSECTIONID]", TrackingHelper.creativeUrlB)
                put("[DSAREQUIRED]", "-1")
                put("[DSAPARAMS]", "-1")
                put("[DSAPUBRENDER]", "-1")
            } catch (e: Throwable) {
                // Macros will be partially empty — continue rather than crash
            }
        }
        // Returns whatever was added, which may be a partial map.
        return macros
    }
}
