/*
 * Turns raw VAST Extension entries into typed models by normalising each entry's type attribute
 * and dispatching to a type-specific reader. Every reader returns a PromoterResult that pairs the
 * model with any Verification entries to promote; only the AdVerifications reader fills that
 * second list. The readers share createParser, which wraps the extension body in a synthetic root
 * so a fragment can be walked with a pull parser. Failures are caught at each level, and most of
 * them fall back to an Unknown model that keeps the raw type and data, so one bad extension
 * doesn't discard the rest.
 */
package app.vast

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.util.ArrayList
import java.util.Locale
import tech.jalvalor.altenia.vast4.AbstractExtension
import tech.jalvalor.altenia.vast4.ActiveView
import tech.jalvalor.altenia.vast4.AdServingId
import tech.jalvalor.altenia.vast4.AdTitle
import tech.jalvalor.altenia.vast4.BlockedAdCategory
import tech.jalvalor.altenia.vast4.BlockedCategoriesExtension
import tech.jalvalor.altenia.vast4.JavaScriptResource
import tech.jalvalor.altenia.vast4.PricingExtension
import tech.jalvalor.altenia.vast4.PromotedVerification
import tech.jalvalor.altenia.vast4.Unknown
import tech.jalvalor.altenia.vast4.ViewableImpressionExtension
import tech.jalvalor.altenia.vast4.Verification
import tech.jalvalor.altenia.vast4.ViewableImpression
import tech.jalvalor.altenia.vast4.TrackingEvent
import tech.jalvalor.altenia.vast4.ExecutableResource
import tech.jalvalor.altenia.vast4.Extension

/**
 * Parses `<Extension>` elements into strongly typed [AbstractExtension] models.
 */
object VastExtensionParser {

    /**
     * Keeps input order, so the first list lines up one to one with extensions, while
     * verifications from every AdVerifications entry are concatenated in order. Because
     * parseExtension catches its own errors, the outer catch only matters for failures outside it;
     * in that case both lists come back empty and earlier results are dropped.
     */
    fun parseExtensions(
        adId: Int,
        extensions: List<Extension>
    ): Pair<List<AbstractExtension>, List<Verification>> {
        return try {
            val parsedExtensions = ArrayList<AbstractExtension>()
            val promoted = ArrayList<Verification>()
            for (extension in extensions) {
                val result = parseExtension(extension, adId)
                parsedExtensions.add(result.parsedExtension)
                promoted.addAll(result.promotedVerifications)
            }
            parsedExtensions to promoted
        } catch (ignored: Throwable) {
            emptyList<AbstractExtension>() to emptyList<Verification>()
        }
    }

    fun parseExtension(extension: Extension, adId: Int): PromoterResult {
        return try {
            // Matching ignores case and surrounding whitespace, so a type of " AdTitle " becomes
            // "adtitle"; a null type falls to the else branch and is kept raw.
            val type = extension.type
                ?.trim()
                ?.toString()
                ?.lowercase(Locale.ROOT)

            return when (type) {
                "adverifications" -> parseAdVerifications(extension, adId)

                "adtitle" -> {
                    try {
                        // A body that is empty after trimming is kept raw rather than producing an
                        // empty title; the same rule holds for adservingid below.
                        val text = extension.xmlData.trim()
                        if (text.isEmpty()) createRawExtension(extension, adId)
                        else PromoterResult(AdTitle(text, adId), emptyList())
                    } catch (ignored: Throwable) { createRawExtension(extension, adId) }
                }

                "adservingid" -> {
                    try {
                        val text = extension.xmlData.trim()
                        if (text.isEmpty()) createRawExtension(extension, adId)
                        else PromoterResult(AdServingId(text, adId), emptyList())
                    } catch (ignored: Throwable) { createRawExtension(extension, adId) }
                }

                "pricing" -> parsePricing(extension, adId)

                "blockedcategories" -> parseBlockedCategories(extension, adId)

                "viewableimpression" -> parseViewableImpression(extension, adId)

                "activeview" -> parseActiveView(extension, adId)

                else -> createRawExtension(extension, adId)
            }
        } catch (ignored: Throwable) {
            createRawExtension(extension, adId)
        }
    }

    /**
     * Always returns a PromotedVerification, even with an empty list, and hands the same list back
     * as the verifications to promote. When the parser can't be built or reading fails, whatever
     * was collected so far is kept.
     */
    fun parseAdVerifications(extension: Extension, adId: Int): PromoterResult {
        val verifications = ArrayList<Verification>()

        try {
            val parser = createParser(extension.xmlData)

            while (parser != null && parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG &&
                    parser.name == "Verification"
                ) {
                    // parseVerification moves the parser past the closing Verification tag itself,
                    // so this branch must not call next(); a null result drops just that entry.
                    val verification = parseVerification(parser)
                    if (verification != null) verifications.add(verification)
                } else {
                    parser.next()
                }
            }
        } catch (ignored: Throwable) {
        }

        val extensionModel = PromotedVerification(adId, verifications)
        return PromoterResult(extensionModel, verifications)
    }

    // Keeps the extension's type and raw content when it isn't parsed into a typed model.
    fun createRawExtension(extension: Extension, adId: Int): PromoterResult {
        return try {
            val unknown = Unknown(adId, extension.type, extension.xmlData)
            PromoterResult(unknown, emptyList())
        } catch (ignored: Throwable) {
            val unknown = Unknown(adId, extension.type, extension.xmlData)
            PromoterResult(unknown, emptyList())
        }
    }

    /**
     * Wrapping the fragment in <root> turns several top-level elements or bare text into one
     * well-formed document; with namespace processing off, names are compared exactly as written,
     * prefixes included. nextTag moves onto <root> and next moves onto the first event inside it,
     * so for "<A/><B/>" the parser is returned sitting on the START_TAG of A. Any failure while
     * setting up or reaching that event gives null, which each caller treats as finding no
     * elements.
     */
    fun createParser(xml: String): XmlPullParser? {
        return try {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(StringReader("<root>$xml</root>"))
            parser.nextTag()
            parser.next()
            parser
        } catch (ignored: Throwable) {
            null
        }
    }

    /**
     * Expects the parser on a Verification START_TAG and consumes through its matching END_TAG
     * plus one more event. A missing vendor becomes an empty string. Any error returns null, for
     * example a resource element holding child elements, where nextText throws.
     */
    fun parseVerification(parser: XmlPullParser): Verification? {
        return try {
            var verificationParameters: String? = null
            val javaScriptResources = ArrayList<JavaScriptResource>()
            val executableResources = ArrayList<ExecutableResource>()
            val trackingEvents = ArrayList<TrackingEvent>()
            val vendor = parser.getAttributeValue(null, "vendor") ?: ""

            parser.next()
            while (parser.eventType != XmlPullParser.END_TAG ||
                parser.name != "Verification"
            ) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "JavaScriptResource" -> {
                            val apiFramework = parser.getAttributeValue(null, "apiFramework") ?: ""
                            // toBooleanStrictOrNull accepts only the exact strings true and false,
                            // so "TRUE", "1" or a missing attribute all give false.
                            val browserOptional = parser.getAttributeValue(null, "browserOptional")
                                ?.toBooleanStrictOrNull()
                                ?: false
                            javaScriptResources.add(
                                JavaScriptResource(
                                    apiFramework = apiFramework,
                                    browserOptional = browserOptional,
                                    url = parser.nextText().trim()
                                )
                            )
                        }

                        "ExecutableResource" -> {
                            val apiFramework = parser.getAttributeValue(null, "apiFramework") ?: ""
                            val type = parser.getAttributeValue(null, "type")
                            executableResources.add(
                                ExecutableResource(
                                    apiFramework = apiFramework,
                                    type = type,
                                    url = parser.nextText().trim()
                                )
                            )
                        }

                        "VerificationParameters" -> {
                            val parameters = parser.nextText().trim()
                            // A blank parameters element is stored as null, and a later
                            // VerificationParameters element replaces an earlier one.
                            verificationParameters = if (parameters.length == 0) null else parameters
                        }

                        "TrackingEvents" -> {
                            parser.next()
                            // Reads Tracking children until the closing TrackingEvents tag; that
                            // END_TAG is then skipped by the outer loop's else branch.
                            while (parser.eventType != XmlPullParser.END_TAG ||
                                parser.name != "TrackingEvents") {
                                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Tracking") {
                                    trackingEvents.add(
                                        TrackingEvent(
                                            event = parseTrackingEvent(parser.getAttributeValue(null, "event")),
                                            offset = parser.getAttributeValue(null, "offset"),
                                            url = parser.nextText().trim()
                                        )
                                    )
                                } else {
                                    parser.next()
                                }
                            }
                        }

                        else -> {
                            // Skip the whole unsupported element, including its children.
                            try {
                                if (parser.eventType != XmlPullParser.START_TAG) continue
                                // Starts at depth 1 on the unsupported START_TAG and stops on its
                                // matching END_TAG; for example, <Foo><Bar/></Foo> goes 2, 1, 0.
                                // The outer loop then steps past that END_TAG.
                                var depth = 1
                                while (depth != 0) {
                                    when (parser.next()) {
                                        XmlPullParser.START_TAG -> depth++
                                        XmlPullParser.END_TAG -> depth--
                                    }
                                }
                            } catch (ignored: Throwable) {
                            }
                        }
                    }
                } else {
                    parser.next()
                }
            }

            // Steps past the closing Verification tag so the caller's loop resumes on the next
            // sibling event.
            parser.next()
            Verification(vendor, javaScriptResources, executableResources, trackingEvents, verificationParameters)
        } catch (ignored: Throwable) {
            null
        }
    }

    /**
     * Always returns an ActiveView. Each URL stays null unless a Tracking element with the
     * matching event value has non-blank text, and a later match overwrites an earlier one.
     * Tracking elements with any other event are read and ignored.
     */
    fun parseActiveView(extension: Extension, adId: Int): PromoterResult {
        var measurableUrl: String? = null
        var viewableUrl: String? = null

        try {
            val parser = createParser(extension.xmlData)
            while (parser != null && parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG &&
                    parser.name == "Tracking"
                ) {
                    val type = parser.getAttributeValue(null, "event")
                    // Tracking URLs may be split across lines; strip all whitespace.
                    val url = Regex("\\s+").replace(parser.nextText(), "")
                        .trim()

                    if (type == "measurable_impression") {
                        measurableUrl = if (url.isEmpty()) null else url
                    } else if (type == "viewable_impression") {
                        viewableUrl = if (url.isEmpty()) null else url
                    }
                } else {
                    parser.next()
                }
            }
        } catch (ignored: Throwable) {
        }

        val extensionModel = ActiveView(
            sourceLayer = adId,
            measurableImpressionUrl = measurableUrl,
            viewableImpressionUrl = viewableUrl
        )
        return PromoterResult(extensionModel, emptyList())
    }

    /**
     * Matching is exact and case-sensitive, so "Start" or a null event falls to
     * OTHER_AD_INTERACTION, the same value as "otherAdInteraction".
     */
    fun parseTrackingEvent(event: String?): EventType {
        return when (event) {
            "creativeView" -> EventType.CREATIVE_VIEW
            "start" -> EventType.START
            "firstQuartile" -> EventType.FIRST_QUARTILE
            "midpoint" -> EventType.MIDPOINT
            "thirdQuartile" -> EventType.THIRD_QUARTILE
            "complete" -> EventType.COMPLETE
            "loaded" -> EventType.LOADED
            "mute" -> EventType.MUTE
            "unmute" -> EventType.UNMUTE
            "pause" -> EventType.PAUSE
            "rewind" -> EventType.REWIND
            "resume" -> EventType.RESUME
            "skip" -> EventType.SKIP
            "progress" -> EventType.PROGRESS
            "playerExpand" -> EventType.PLAYER_EXPAND
            "playerCollapse" -> EventType.PLAYER_COLLAPSE
            "close" -> EventType.CLOSE
            "closeLinear" -> EventType.CLOSE_LINEAR
            "interactiveStart" -> EventType.INTERACTIVE_START
            "error" -> EventType.ERROR
            "otherAdInteraction" -> EventType.OTHER_AD_INTERACTION
            "verificationNotExecuted" -> EventType.VERIFICATION_NOT_EXECUTED
            "acceptInvitation" -> EventType.ACCEPT_INVITATION
            else -> EventType.OTHER_AD_INTERACTION
        }
    }

    /**
     * Collects categories from elements named category, blockedadcategory or blockedcategory in
     * any letter case, so <BlockedAdCategory> matches. A missing authority becomes an empty
     * string, and blank text is dropped. With no categories found, including when the parser can't
     * be built, the extension is kept raw; an error midway keeps the categories already read.
     */
    fun parseBlockedCategories(extension: Extension, adId: Int): PromoterResult {
        val categories = ArrayList<BlockedAdCategory>()
        try {
            val parser = createParser(extension.xmlData)

            while (parser != null && parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG &&
                    (arrayOf("category", "blockedadcategory", "blockedcategory")
                        .contains(parser.name.lowercase(Locale.ROOT)))
                ) {
                    val authority = parser.getAttributeValue(null, "authority") ?: ""
                    val category = parser.nextText().trim()
                    if (category.length > 0) {
                        categories.add(BlockedAdCategory(authority, category))
                    }
                } else {
                    parser.next()
                }
            }
        } catch (ignored: Exception) {
        }

        if (categories.isEmpty()) return createRawExtension(extension, adId)

        val extensionModel = BlockedCategoriesExtension(categories, adId)
        return PromoterResult(extensionModel, emptyList())
    }

    // Without a <Pricing> element the whole extension body is read as the price.
    fun parsePricing(extension: Extension, adId: Int): PromoterResult {
        try {
            val parser = createParser(extension.xmlData)
            // These defaults apply when the Pricing element lacks attributes: model CPM, currency
            // USD and value 0.0.
            var pricingModel = PricingModel.CPM
            var currency = "USD"
            var value = 0.0
            var handledByParser = false

            while (true) {
                if (parser == null || parser.eventType == XmlPullParser.END_DOCUMENT) {
                    break
                }
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "Pricing") {
                    parser.next()
                } else {
                    handledByParser = true
                    val model = parser.getAttributeValue(null, "model") ?: "CPM"
                    currency = parser.getAttributeValue(null, "currency") ?: "USD"
                    // The model is upper-cased before the enum lookup, so model="cpm" gives CPM; a
                    // name with no enum constant falls back to CPM.
                    pricingModel = runCatching { PricingModel.valueOf(model.uppercase(Locale.ROOT)) }
                        .getOrDefault(PricingModel.CPM)
                    // Unparseable or empty text gives 0.0 but still yields a PricingExtension;
                    // only the first Pricing element is read before the loop breaks.
                    value = parser.nextText().trim().toDoubleOrNull()
                        ?: 0.0
                    break
                }
            }

            if (!handledByParser) {
                // A bare numeric body such as "2.5" becomes value 2.5 with CPM and USD, while a
                // non-numeric body with no Pricing element is kept raw.
                val legacyValue = extension.xmlData.trim().toDoubleOrNull()
                    ?: return createRawExtension(extension, adId)
                value = legacyValue
            }

            return PromoterResult(
                PricingExtension(
                    model = pricingModel,
                    currency = currency,
                    value = value,
                    sourceLayer = adId
                ),
                emptyList()
            )
        } catch (ignored: Exception) {
            return createRawExtension(extension, adId)
        }
    }

    /**
     * Gathers text from Viewable, NotViewable and ViewUndetermined elements wherever they appear
     * in the body, along with the id attribute of ViewableImpression; a later ViewableImpression
     * overwrites an earlier id. If the parser can't be built, the result is a model with no URLs
     * and a null id rather than a raw extension. Any error while reading keeps the extension raw,
     * for example a URL element with child elements, where nextText throws.
     */
    fun parseViewableImpression(extension: Extension, adId: Int): PromoterResult {
        try {
            val parser = createParser(extension.xmlData)
            val viewableUrls = ArrayList<String>()
            val notViewableUrls = ArrayList<String>()
            val viewUndeterminedUrls = ArrayList<String>()
            var impressionId: String? = null

            while (parser != null && parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "ViewableImpression" -> {
                            impressionId = parser.getAttributeValue(null, "id")
                            // Only next() is called here, not nextText, because this element's
                            // children must still be visited by the loop.
                            parser.next()
                        }

                        "Viewable" -> viewableUrls.add(parser.nextText().trim())

                        "NotViewable" -> notViewableUrls.add(parser.nextText().trim())

                        "ViewUndetermined" ->
                            viewUndeterminedUrls.add(
                                parser.nextText().trim()
                            )

                        else -> parser.next()
                    }
                } else {
                    parser.next()
                }
            }

            // drop empty entries
            val cleanViewableUrls = ArrayList<String>()
            for (viewable in viewableUrls) {
                if (viewable.length > 0) cleanViewableUrls.add(viewable)
            }

            val cleanNotViewableUrls = ArrayList<String>()
            for (notViewable in notViewableUrls) {
                if (notViewable.length > 0) cleanNotViewableUrls.add(notViewable)
            }

            val cleanViewUndeterminedUrls = ArrayList<String>()
            for (viewUndetermined in viewUndeterminedUrls) {
                if (viewUndetermined.length > 0) cleanViewUndeterminedUrls.add(viewUndetermined)
            }

            // For example, <Viewable> a </Viewable><Viewable/> yields viewableUrls ["a"]: the
            // second entry is empty after trimming and was dropped above.
            val extensionModel = ViewableImpression(
                impressionId = impressionId,
                viewableUrls = cleanViewableUrls,
                notViewableUrls = cleanNotViewableUrls,
                viewUndeterminedUrls = cleanViewUndeterminedUrls
            )
            return PromoterResult(ViewableImpressionExtension(extensionModel, adId), emptyList())
        } catch (ignored: Exception) {
            return createRawExtension(extension, adId)
        }
    }
}
