/*
 * Holds one inline VAST ad together with the impressions, error URLs, verifications, tracking
 * events, video clicks and extensions gathered from the wrappers that led to it. Companions and
 * icons are kept in separate lists according to whether they carry a resource.
 */
package app.vast

import tech.jalvalor.altenia.vast4.AbstractExtension
import tech.jalvalor.altenia.vast4.ClickThrough
import tech.jalvalor.altenia.vast4.Creative
import tech.jalvalor.altenia.vast4.Impression2
import tech.jalvalor.altenia.vast4.InLineAd
import tech.jalvalor.altenia.vast4.TrackingEvent
import tech.jalvalor.altenia.vast4.VastAd
import tech.jalvalor.altenia.vast4.Verification
import tech.jalvalor.altenia.vast4.VideoClicks
import tech.jalvalor.altenia.vast4.ViewableImpression

data class ResolvedVastAd(
    val vastAd: VastAd,
    val inline: InLineAd,
    val collectedImpressions: List<Impression2>,
    val collectedErrorUrls: List<String>,
    val collectedVerifications: List<Verification>,
    val viewableImpression: ViewableImpression?,
    val wrapperClickThrough: ClickThrough?,
    val wrapperLinearTrackingEvents: List<TrackingEvent>,
    val wrapperNonLinearTrackingEvents: List<TrackingEvent>,
    val wrapperCompanionTrackingEvents: Map<String?, List<TrackingEvent>>,
    val collectedExtensions: List<AbstractExtension>,
    val wrapperVideoClicks: List<VideoClicks>,
    val companionsWithResource: List<Creative>,
    val companionsWithoutResource: List<Creative>,
    val iconsWithResource: List<Creative>,
    val iconsWithoutResource: List<Creative>
) {

    /** First click-through URL of the inline creatives, else the wrapper's, else an empty string. */
    fun clickThroughUrl(): String {
        return try {
            // Each inline creative maps to its linear click-through URL, or null when any link in
            // that chain is missing, and the first non-null URL wins. For example, creatives [no
            // linear, linear with URL U] yield U.
            inline.creatives.map { it.linear?.videoClicks?.clickThrough?.url }
                .firstOrNull { it != null }
                ?: wrapperClickThrough?.url ?: ""
        } catch (e: Throwable) {
            // If reading the inline creatives throws, the result is the same as when no inline URL
            // is found.
            wrapperClickThrough?.url ?: ""
        }
    }
}
