/*
 * Builds the OMID ad session configuration and native session context for the video activity once
 * the OMID service script text has been read. It adds one verification resource for each usable
 * script URL. The three verification lists are read in parallel by index, so the URL list sets the
 * count, and a missing vendor key or parameter drops that entry to the parameterless form. Results
 * are stored on the activity for the web view client to use when the page finishes. A null script
 * leaves those fields untouched, and any failure clears both to null. Problems are appended to the
 * activity's debug log under its lock.
 */
package app.webview

import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import tech.jalvalor.altenia.vast.ShowFullScreenVideo
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList

internal class OmidSessionSetup(
    private val videoActivity: ShowFullScreenVideo,
    private val verificationScriptUrls: ArrayList<String?>,
    private val verificationVendorKeys: ArrayList<String>,
    private val verificationParameters: ArrayList<String>,
    private val customReferenceData: String?
) : (String?) -> Unit {

    override fun invoke(omidJs: String?) {
        if (omidJs == null) {
            synchronized(videoActivity) { videoActivity.debugLog += "\nOMID script unavailable, skipping viewability setup " }
            return
        }
        try {
            val verificationList = ArrayList<VerificationScriptResource>()
            // Example: three URLs with only two vendor keys give index 2 a null key, so that entry
            // is created without parameters.
            for (i in verificationScriptUrls.indices) {

                val vendorKey = verificationVendorKeys.getOrNull(i)
                val url = verificationScriptUrls[i]
                val params = verificationParameters.getOrNull(i)

                val scriptResource = when {
                    // The parameterised form needs both a non-empty vendor key and non-empty
                    // parameters; either one null or empty falls back to the URL alone.
                    vendorKey.isNullOrEmpty() || params.isNullOrEmpty() -> {
                        // continue skips this index, so a null or malformed URL drops only its own
                        // entry instead of failing the whole list.
                        val scriptUrl = parseScriptUrl(url) ?: continue
                        VerificationScriptResource.createVerificationScriptResourceWithoutParameters(

                            scriptUrl
                        )
                    }

                    else -> {
                        val scriptUrl = parseScriptUrl(url) ?: continue
                        VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            vendorKey,
                            scriptUrl,
                            params

                        )
                    }
                }
                verificationList.add(scriptResource)
            }

            // The configuration is for a video creative with a one-pixel impression, has
            // impression and media events both owned natively, and does not isolate verification
            // scripts.
            videoActivity.adSessionConfiguration =
                AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO,
                    ImpressionType.ONE_PIXEL,
                    Owner.NATIVE,
                    Owner.NATIVE,
                    false
                )

            // The web view client opens a session from this context only when the activity's
            // partner is also non-null.
            videoActivity.adSessionContext = AdSessionContext.createNativeAdSessionContext(
                videoActivity.partner,
                omidJs,
                verificationList,
                customReferenceData,
                null
            )
        } catch (t: Throwable) {
            // Clearing both fields makes the page-finished handler skip session creation, since it
            // requires a non-null context.
            synchronized(videoActivity) { videoActivity.debugLog += "\nOMID setup failed - ${t.message}\n${t.stackTrace.joinToString("\n")} " }
            videoActivity.adSessionConfiguration = null
            videoActivity.adSessionContext = null
        }
    }

    /**
     * Returns null for a null string or a malformed URL, and only the malformed case is written to
     * the debug log.
     */
    private fun parseScriptUrl(url: String?): URL? {
        if (url == null) return null
        return try {
            URL(url)
        } catch (e: MalformedURLException) {
            synchronized(videoActivity) { videoActivity.debugLog += "\nOMID verification script skipped - ${e.message} " }
            null
        }
    }
}
