package app.vast

import tech.jalvalor.altenia.vast4.ClickThrough
import tech.jalvalor.altenia.vast4.InLineAd
import tech.jalvalor.altenia.vast4.VastAd
import tech.jalvalor.altenia.vast4.ViewableImpression

data class ResolvedVastAd(
    val vastAd: VastAd,
    val inline: InLineAd,
    val collectedImpressions: MutableList<Impression>,
    val collectedErrorUrls: MutableList<String>,
    val collectedVerifications: MutableList<InLineAd>,
    val viewableImpression: ViewableImpression?,
    val wrapperClickThrough: ClickThrough?,
    val wrapperLinearTrackingEvents: List<TrackingEvent>,
    val wrapperNonLinearTrackingEvents: List<TrackingEvent>,
    val wrapperCompanionTrackingEvents: Map<String, List<TrackingEvent>>,
    val collectedExtensions: List<Extension>,
    val wrapperVideoClicks: List<String>,
    val companionsWithResource: List<Companion>,
    val companionsWithoutResource: List<Companion>,
    val iconsWithResource: List<Icon>,
    val iconsWithoutResource: List<Icon>
) {

    /** First click-through URL of the inline creatives, else the wrapper's, else an empty string. */
    fun clickThroughUrl(): String {
        return try {
            // Every inline creative is checked, and the first non-null linear click-through wins
            // over the wrapper's.
            inline.creatives.map { it.linear?.videoClicks?.clickThrough?.url }
                .firstOrNull { it != null }
                ?: wrapperClickThrough?.url ?: ""
        } catch (e: Throwable) {
            // If reading the inline creatives throws, only the wrapper value is used, still
            // falling back to an empty string rather than null.
            wrapperClickThrough?.url ?: ""
        }
    }
}
