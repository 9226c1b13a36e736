/*
 * Helpers for building URLs, splitting strings at fixed positions, checking date age and pulling a
 * value out of adapter-response JSON. Each method stands alone with no shared state. The date and
 * JSON methods report any exception through ErrorReporter and return a fallback instead of
 * throwing.
 */
package ad.cache

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object AdUtils {
    /**
     * URL-encodes each key and value as UTF-8, joins the pairs with "&" and appends them after
     * "?", so {"a b": "1"} gives "url?a+b=1"; a null or empty map returns url unchanged.
     */
    fun appendQueryParams(url: String, params: Map<String, String>?): String {
        return if (!params.isNullOrEmpty()) {
            "$url?${
                params.entries.joinToString("&") {
                    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
                }
            }"
        } else {
            url
        }
    }

    /**
     * Example: a 40-character string gives characters 19 to 34 as the first part, and the other 24
     * characters (0 to 18 plus 35 to 39) as the second.
     */
    fun String.splitKeyAndValue(): Pair<String, String> {
        // Check if length is sufficient for substring operations
        if (this.length < 16) return Pair("", "")  // Handle cases where the string is too short for any split operation
        // Handle specific split for strings of length 35 or more
        return when {
            length >= 35 -> substring(19, 35) to removeRange(19, 35)  // Specific split position
            else -> substring(0, 16) to substring(16)  // General split at position 16
        }
    }

    /**
     * Parses dateStr as dd-MM-yyyy in UTC and returns true only if it falls strictly after the
     * moment `days` days before now; an unparsable string is reported and yields false.
     */
    fun isDateWithinDays(days: Int, dateStr: String): Boolean {
        return runCatching {
            val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")

            val inputDate = dateFormat.parse(dateStr)
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                // The cutoff keeps the current time of day, while a parsed date sits at midnight
                // UTC, so a date exactly `days` days back is before the cutoff and returns false.
                add(Calendar.DAY_OF_YEAR, -days)
            }
            val dateDaysAgo = calendar.time

            inputDate?.after(dateDaysAgo) == true
        }.getOrElse { exception ->
            ErrorReporter.reportError(
                exception.stackTraceToString(), "IS_DATE_WITHIN_N_DAYS_EXCEPTION",
            )
            false
        }
    }

    /**
     * Finds the first entry in "Adapter Responses" whose source name is "Crackle" and whose
     * Credentials class_name is "abc", and returns its non-empty "parameter"; a missing array or
     * no match gives null.
     */
    fun extractGamParameter(gmiData: String): String? {
        return runCatching {
            val jsonObject = JSONObject(gmiData)
            val adapterResponses = jsonObject.optJSONArray("Adapter Responses") ?: return null

            (0..<adapterResponses.length())
                .mapNotNull { index -> adapterResponses.optJSONObject(index) }
                .firstOrNull { adapterResponse ->
                    adapterResponse.optString("Ad Source Name") == "Crackle" &&
                            adapterResponse.optJSONObject("Credentials")?.optString("class_name") == "abc"
                }
                ?.optJSONObject("Credentials")
                ?.optString("parameter")
                ?.takeIf { it.isNotEmpty() }
        }.getOrElse { throwable ->
            ErrorReporter.reportError(
                throwable.stackTraceToString(), "GET_PARAMS_VALUE_FROM_GAM_EXCEPTION"
            )
            null
        }
    }


}
