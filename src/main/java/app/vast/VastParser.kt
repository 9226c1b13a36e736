/*
 * Turns a VAST ad response, given as a stream or a string, into a VastResponse object tree. The
 * raw text is first cleaned by normalize and fixAmpersandsOutsideCdata, then read by a pull parser
 * from buildParser. parseVast descends through one parse method per element; each starts on its
 * element's START_TAG and returns on the matching END_TAG. Problems in optional parts go into the
 * shared errors list and are replaced by defaults, an empty string or a skipped element, so a bad
 * child element usually costs only that element. parse and parseFromAdm clear the list first and
 * copy it into the outcome they return.
 */
package app.vast

import android.util.Xml
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import tech.jalvalor.altenia.vast4.AdCategory
import tech.jalvalor.altenia.vast4.AdParameters
import tech.jalvalor.altenia.vast4.AdSystem
import tech.jalvalor.altenia.vast4.Advertiser
import tech.jalvalor.altenia.vast4.BlockedAdCategory
import tech.jalvalor.altenia.vast4.ClickThrough
import tech.jalvalor.altenia.vast4.ClickTracking
import tech.jalvalor.altenia.vast4.ClosedCaptionFile
import tech.jalvalor.altenia.vast4.Companion
import tech.jalvalor.altenia.vast4.CompanionAds
import tech.jalvalor.altenia.vast4.Creative
import tech.jalvalor.altenia.vast4.CreativeExtension
import tech.jalvalor.altenia.vast4.CreativeResource
import tech.jalvalor.altenia.vast4.CustomClick
import tech.jalvalor.altenia.vast4.ExecutableResource
import tech.jalvalor.altenia.vast4.Extension
import tech.jalvalor.altenia.vast4.HtmlResource
import tech.jalvalor.altenia.vast4.IFrame
import tech.jalvalor.altenia.vast4.IFrameResource
import tech.jalvalor.altenia.vast4.Icon
import tech.jalvalor.altenia.vast4.IconClickFallbackImage
import tech.jalvalor.altenia.vast4.IconClicks
import tech.jalvalor.altenia.vast4.Impression2
import tech.jalvalor.altenia.vast4.InLineAd
import tech.jalvalor.altenia.vast4.InteractiveCreativeFile
import tech.jalvalor.altenia.vast4.JavaScriptResource
import tech.jalvalor.altenia.vast4.LinearAd
import tech.jalvalor.altenia.vast4.MediaFile
import tech.jalvalor.altenia.vast4.MediaFiles
import tech.jalvalor.altenia.vast4.Mezzanine
import tech.jalvalor.altenia.vast4.NonLinear
import tech.jalvalor.altenia.vast4.NonLinearAds
import tech.jalvalor.altenia.vast4.Pricing
import tech.jalvalor.altenia.vast4.StaticResource
import tech.jalvalor.altenia.vast4.StaticResource2
import tech.jalvalor.altenia.vast4.Html
import tech.jalvalor.altenia.vast4.TrackingEvent
import tech.jalvalor.altenia.vast4.UniversalAdId
import tech.jalvalor.altenia.vast4.VastAd
import tech.jalvalor.altenia.vast4.VastResponse
import tech.jalvalor.altenia.vast4.Verification
import tech.jalvalor.altenia.vast4.VideoClicks
import tech.jalvalor.altenia.vast4.ViewableImpression
import tech.jalvalor.altenia.vast4.WrapperAd

/**
 * Besides the compiled ampersandPattern, the only state is errors, so one instance can parse
 * documents one after another. Each parse or parseFromAdm call starts by clearing that list, so
 * entries from an earlier call survive only in the outcome that call returned.
 */
class VastParser {

    /**
     * Holds every non-fatal problem of the current parse in the order met. Each entry wraps the
     * caught Throwable with a message "rule: tip", for example "Pricing: parse error, using
     * default, Pricing". Outcomes get a copy made with toList(), so a later parse does not change
     * an outcome already returned.
     */
    val errors = mutableListOf<VastTrackingD>()

    /**
     * Records a problem without throwing, so the caller can go on with its fallback value; rule
     * names the element or step and tip says what was done instead.
     */
    fun logError(rule: String, tip: String, throwable: Throwable) {
        errors.add(VastTrackingD("$rule: $tip", throwable))
    }

    /**
     * Used when a child element's parse method throws: the problem is logged under the tag name,
     * then the rest of the element is skipped. skipElement only moves when the parser is on a
     * START_TAG, so if the failing method already reached the element's END_TAG nothing is skipped
     * and the enclosing loop simply goes on.
     */
    fun recordDropped(parser: XmlPullParser, tag: String, throwable: Throwable) {
        logError(tag, "dropped <$tag>", throwable)
        this.skipElement(parser)
    }

    // Strips the BOM, unifies line endings and declares the xsi namespace when it is used but missing.
    fun normalize(xml: String): String = try {
        val result = xml.trim('\uFEFF')
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace("\u0000", "")
            .trim()
            .let { if (it.contains("xsi:") && !it.contains("xmlns:xsi")) it.replaceFirst("<VAST", "<VAST xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"") else it }
        // Ampersand escaping runs last, on the cleaned text. If an earlier step throws, the catch
        // logs it and returns the untouched input, not a partly cleaned one.
        // fixAmpersandsOutsideCdata has its own catch and returns its input on failure, so
        // normalize still gets a string back.
        fixAmpersandsOutsideCdata(result)
    } catch (t: Throwable) { logError("normalizeVastXml", "normalization failed, using raw XML", t); xml }

    /**
     * Matches an ampersand not followed by one of the five XML entities or a numeric reference.
     * "a=1&b=2" turns into "a=1&amp;b=2", while "&amp;", "&#38;" and "&#x26;" are kept. Any other
     * named entity is escaped, so "&nbsp;" becomes "&amp;nbsp;".
     */
    val ampersandPattern = Regex("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)")

    // Escapes bare ampersands, leaving CDATA sections untouched.
    fun fixAmpersandsOutsideCdata(xml: String): String = try {
        // Sized to the input, because the output is never shorter: the only change in the loop
        // adds characters, with "&" becoming "&amp;".
        val out = StringBuilder(xml.length)
        // i marks the start of the text not yet copied. It only moves forward, each time past one
        // whole CDATA section.
        var i = 0
        while (i < xml.length) {
            // Text between CDATA sections gets ampersand escaping and CDATA sections are copied
            // unchanged. Example: <a>x&y<![CDATA[p&q]]>z&w</a> becomes
            // <a>x&amp;y<![CDATA[p&q]]>z&amp;w</a>.
            val cdataStart = xml.indexOf("<![CDATA[", i)
            // Once no further CDATA opener is found, the whole remaining tail is escaped in one
            // pass.
            if (cdataStart == -1) {
                out.append(ampersandPattern.replace(xml.substring(i), "&amp;"))
                break
            }
            out.append(ampersandPattern.replace(xml.substring(i, cdataStart), "&amp;"))
            // The search for the closer starts right after the 9-character opener "<![CDATA[". For
            // "<![CDATA[p&q]]>" at index 0, cdataEnd is 12, the copy below takes indices 0 to 14,
            // and i moves to 15.
            val cdataEnd = xml.indexOf("]]>", cdataStart + 9)
            // An unterminated section, such as "<![CDATA[a&b" with no closer, is copied unchanged
            // to the end of the text, so its ampersand stays bare.
            if (cdataEnd == -1) {
                out.append(xml.substring(cdataStart))
                break
            }
            // append(CharSequence, start, end) copies the section, closer included, without
            // building a substring; end is exclusive.
            out.append(xml, cdataStart, cdataEnd + 3)
            i = cdataEnd + 3
        }
        out.toString()
    } catch (t: Throwable) { logError("fixAmpersandsOutsideCdata", "ampersand fix failed, using input XML", t); xml }

    /**
     * Every parser used here comes from this method. configure runs on the platform parser before
     * the wrapper is built, so setInput takes effect on p. Namespace processing is off, so names
     * and attribute names are reported exactly as written, prefixes included. The name checks and
     * the getAttributeValue(null, name) lookups below compare against those literal names, so an
     * element written as <v:Ad> does not match "Ad".
     */
    fun buildParser(configure: XmlPullParser.() -> Unit): XmlPullParser {
        try {
            val p = Xml.newPullParser()
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            p.configure()
            // In a truncated document next() returns END_DOCUMENT again and again, which would spin
            // the END_TAG loops below forever; it throws instead, as for any other broken XML.
            return object : XmlPullParser by p {
                // Only next() called on the wrapper gets the END_DOCUMENT check. Other methods
                // such as nextTag and nextText are forwarded to p by delegation and run p's own
                // next(). The same check is what lets moveToEndTag stop: reaching the end throws,
                // and its catch ends the loop.
                override fun next(): Int = p.next().also { if (it == XmlPullParser.END_DOCUMENT) throw XmlPullParserException("Unexpected end of document", p, null) }
            }
        } catch (t: Throwable) {
            // Any failure here, including one thrown by configure while setting the input, becomes
            // XmlSyntaxException. parse and parseFromAdm turn it into a ParseFailure through one
            // of their catch clauses.
            throw XmlSyntaxException("Failed to build XML parser -L 1277 ", t)
        }
    }

    /**
     * Reads the whole stream as UTF-8 text before parsing, and use closes the reader, and with it
     * the stream, also when reading fails. The parser then gets a Reader, so an encoding named in
     * the XML declaration does not decide how the bytes are decoded. A null stream, a read failure
     * or blank content each return a ParseFailure at once, with an empty error list, because
     * nothing has been logged since the clear.
     */
    fun parse(stream: InputStream?): ParseOutcome {
        // Clearing first keeps problems from an earlier call out of this outcome.
        errors.clear()
        if (stream == null) return ParseFailure(EmptyInputException(), errors.toList())
        val raw = try {
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (t: Throwable) { return ParseFailure(VastTrackingD("Failed to read stream - L 41", t), errors.toList()) }

        return try {
            if (raw.isBlank()) return ParseFailure(EmptyInputException(), errors.toList())
            try {
                // normalize is called inside configure but does not throw: on its own failure it
                // logs the problem and passes the raw text on.
                val parser = buildParser { setInput(normalize(raw).reader()) }
                // nextTag moves to the first START_TAG, passing over leading whitespace; parseVast
                // then checks that this tag is VAST. If the first event found is not a start tag,
                // nextTag throws XmlPullParserException, which the catch below turns into
                // XmlSyntaxException.
                parser.nextTag()
                // Named arguments are evaluated in the order written, so errors.toList() runs
                // after parseVast has returned. The success therefore carries every problem logged
                // during the walk, as a copy that the next call cannot clear.
                ParseSuccess(response = parseVast(parser), parseExceptions = errors.toList())
            } catch (e: ParseIssue)         { ParseFailure(e, errors.toList()) }
            catch (e: XmlPullParserException) { ParseFailure(XmlSyntaxException(e.message ?: "XML error", e), errors.toList()) }
            catch (t: Throwable)             { ParseFailure(VastTrackingD("Unexpected error in parse(stream)", t), errors.toList()) }
        } catch (t: Throwable) {
            // The outer catch covers the blank check and the inner catch blocks themselves, so a
            // failure there still ends in a ParseFailure.
            ParseFailure(VastTrackingD("Parsing Error - L 52", t), errors.toList())
        }
    }

    /**
     * Follows the same flow as parse, but for markup already held as a string. Null, empty or
     * whitespace-only input returns a ParseFailure with EmptyInputException before any parser is
     * built.
     */
    fun parseFromAdm(xmlString: String?): ParseOutcome {
        errors.clear()
        return try {
            if (xmlString.isNullOrBlank()) return ParseFailure(EmptyInputException(), errors.toList())

            try {
                val parser = buildParser { setInput(normalize(xmlString).reader()) }
                parser.nextTag()
                ParseSuccess(response = parseVast(parser), parseExceptions = errors.toList())
            } catch (e: ParseIssue)         { ParseFailure(e, errors.toList()) }
            catch (e: XmlPullParserException) { ParseFailure(XmlSyntaxException(e.message ?: "XML error", e), errors.toList()) }
            catch (t: Throwable)             { ParseFailure(VastTrackingD("Unexpected error in parseFromAdm", t), errors.toList()) }
        } catch (t: Throwable) {
            ParseFailure(VastTrackingD("Parsing Error - ADM -L 61", t), errors.toList())
        }
    }

    /**
     * Returns the element's inner content re-serialized, without the element's own start and end
     * tags. It must be called on a START_TAG and leaves the parser on the matching END_TAG.
     * Example: <Extension type="x"><A b="1"/>t &amp; u</Extension> gives <A b="1"></A>t &amp; u.
     * On any error it logs and returns an empty string.
     */
    fun readRawXml(parser: XmlPullParser): String = try {
        // Output is built in sb as events arrive. A failure part way discards what was built,
        // returns "" and leaves the parser where the error happened.
        val sb = StringBuilder()
        // depth counts open elements, starting at 1 for the element the parser is on. For
        // <E><A><B/></A></E> it goes A → 2, B → 3, end of B → 2, end of A → 1, end of E → 0, which
        // ends the loop.
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    // depth is raised before the name is checked, so the count stays matched with
                    // the END_TAG that will lower it.
                    depth++
                    sb.append("<${parser.name ?: continue}")
                    // Attributes are copied in document order under their names as reported,
                    // prefixes included. Each value arrives decoded from the parser and is escaped
                    // again for the double-quoted form written here.
                    repeat(parser.attributeCount) { i ->
                        parser.getAttributeName(i)?.let { key ->
                            val value = parser.getAttributeValue(i) ?: ""
                            // Ampersands are escaped before quotes. In the other order, a quote
                            // would become &quot; and then &amp;quot;. Example: a"b&c is written
                            // as a&quot;b&amp;c.
                            sb.append(" $key=\"${value.replace("&", "&amp;").replace("\"", "&quot;")}\"")
                        }
                    }
                    // Start tags are always closed with ">" and never "/>". An empty element
                    // becomes an explicit pair because the pull parser reports it as a START_TAG
                    // followed at once by an END_TAG.
                    sb.append(">")
                }
                XmlPullParser.END_TAG -> {
                    // The END_TAG that brings depth to 0 belongs to the element itself. It is not
                    // written, and the loop ends with the parser sitting on it, where the callers'
                    // loops expect it.
                    depth--
                    if (depth > 0) sb.append("</${parser.name ?: ""}>")
                }
                XmlPullParser.CDSECT -> sb.append("<![CDATA[${parser.text ?: ""}]]>")
                // The parser hands over decoded text, so it is escaped again here. Ampersands go
                // first so the &lt; just produced is not escaped twice. Example: a < b & c becomes
                // a &lt; b &amp; c.
                XmlPullParser.TEXT  -> sb.append((parser.text ?: "").replace("&", "&amp;").replace("<", "&lt;"))
            }
        }
        sb.toString()
    } catch (t: Throwable) { logError("readRawXml", "raw XML read failed", t); "" }

    /**
     * Consumes the element the parser is on, children included, and stops on its END_TAG, so the
     * caller's next() reaches the following sibling. Called on anything but a START_TAG it does
     * nothing. Only START_TAG and END_TAG change depth; text in between is passed over.
     */
    fun skipElement(parser: XmlPullParser) {
        try {
            if (parser.eventType != XmlPullParser.START_TAG) return
            var depth = 1
            // If the document ends inside the element, the wrapped next() throws, and the catch
            // below logs it under "skipSafe" instead of looping.
            while (depth != 0) {
                when (parser.next()) {
                    XmlPullParser.END_TAG   -> depth--
                    XmlPullParser.START_TAG -> depth++
                }
            }
        } catch (t: Throwable) { logError("skipSafe", "XML error while skipping element", t) }
    }

    /**
     * Expects the parser on the root START_TAG, as nextTag leaves it. The root name is trimmed and
     * compared ignoring case, so <vast> passes, while the children below are matched
     * case-sensitively.
     */
    fun parseVast(parser: XmlPullParser): VastResponse {
        return try {
            parser.name?.trim()?.takeIf { it.equals("VAST", ignoreCase = true) }
                ?: throw MissingFieldException("<VAST> ", "Tag missing")
            // version is read before the loop, because attributes are only available while the
            // parser sits on the START_TAG; the same ordering holds in every parse method below.
            val version = parser.getAttributeValue(null, "version")
            val ads     = mutableListOf<VastAd>()
            // vastError ends as the text of the last <Error> child. An empty last Error resets it
            // to null even if an earlier one had a URL.
            var vastError: String? = null

            // The loop pattern used throughout: each child handler leaves the parser on that
            // child's END_TAG, so the next next() moves past it, and the first END_TAG this loop
            // sees itself is </VAST>. Text and whitespace between children come as TEXT events and
            // are ignored.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "Ad" -> {
                            // A failing Ad is logged and dropped while the remaining ads are still
                            // parsed. The three catches do the same thing for each kind of
                            // throwable.
                            try { ads += parseAd(parser) }
                            catch (e: ParseIssue)          { recordDropped(parser, "Ad", e) }
                            catch (e: XmlPullParserException) { recordDropped(parser, "Ad", e) }
                            catch (t: Throwable)           { recordDropped(parser, "Ad", t) }
                        }
                        "Error" -> vastError = readUrlText(parser, "VAST.Error").takeIf { it.isNotEmpty() }
                        else    -> skipElement(parser)
                    }
                }
            }
            // Ads keep document order, and a response with no Ad element still succeeds with an
            // empty list.
            VastResponse(version = version, ads = ads, vastErrorUrl = vastError)
        } catch (e: ParseIssue) { throw e }
        catch (t: Throwable)      { throw VastTrackingD("Failed parsing <VAST> -L 104", t) }
    }

    /**
     * require checks both the event type and the exact name "Ad". A mismatch throws
     * XmlPullParserException, which the catch below wraps in VastTrackingD.
     */
    fun parseAd(parser: XmlPullParser): VastAd {
        return try {
            parser.require(XmlPullParser.START_TAG, null, "Ad")
            val id            = parser.getAttributeValue(null, "id")
            // sequence="2" gives 2, while "abc", "2.0" or a missing attribute give null.
            val seq           = parser.getAttributeValue(null, "sequence")?.toIntOrNull()
            val adType        = parseAdType(parser.getAttributeValue(null, "adType"))
            // toBooleanStrictOrNull accepts only the exact words true and false: "true" gives
            // true, while "TRUE" or "1" give null.
            val conditional   = parser.getAttributeValue(null, "conditionalAd")?.toBooleanStrictOrNull()
            // An Ad may end up with both inline and wrapper set. A second element of the same kind
            // replaces the first, and the spelling "Inline" is accepted as well as "InLine".
            var inline: InLineAd? = null
            var wrapper: WrapperAd? = null

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "InLine", "Inline" -> {
                            // A failure is logged as "Inline" for either spelling and leaves
                            // inline null; the Ad itself is still returned.
                            try   { inline = parseInLine(parser) }
                            catch (t: Throwable) { recordDropped(parser, "Inline", t) }
                        }
                        "Wrapper" -> {
                            // parseWrapper throws when VASTAdTagURI is missing or blank. By then
                            // the parser is on </Wrapper>, so recordDropped logs the problem but
                            // skips nothing, and the Ad is built with wrapper null.
                            try   { wrapper = parseWrapper(parser) }
                            catch (t: Throwable) { recordDropped(parser, "Wrapper", t) }
                        }
                        else -> skipElement(parser)
                    }
                }
            }
            // Returned even when neither InLine nor Wrapper was found, with both left null.
            VastAd(id = id, sequence = seq, adType = adType, conditionalAd = conditional, inline = inline, wrapper = wrapper)
        } catch (e: ParseIssue) { throw e }
        catch (t: Throwable)      { throw VastTrackingD("Failed parsing <Ad> - L 145 ", t) }
    }

    /**
     * Checks only that the parser is on a START_TAG; the element name is not checked here.
     */
    fun parseInLine(parser: XmlPullParser): InLineAd {
        return try {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    // adTitle and adServingId stay "" when their elements are missing.
                    // Single-valued fields keep their last occurrence, while Impression,
                    // Creatives, Category, Error, AdVerifications and Extensions add to lists in
                    // document order.
                    var adTitle      = ""
                    var adServingId  = ""
                    val impressions  = mutableListOf<Impression2>()
                    val creatives    = mutableListOf<Creative>()
                    val categories   = mutableListOf<AdCategory>()
                    var adSystem: AdSystem?             = null
                    // Empty Description or Survey text becomes null. Error URLs are added only
                    // when they are non-empty after whitespace is collapsed.
                    var desc: String?                   = null
                    var advertiser: Advertiser?         = null
                    var pricing: Pricing?               = null
                    var survey: String?                 = null
                    var expires: Long?                  = null
                    val errorUrls                       = mutableListOf<String>()
                    var viewability: ViewableImpression? = null
                    val adVerifications                  = mutableListOf<Verification>()
                    val topLevelExtensions               = mutableListOf<Extension>()

                    // Each child handler is wrapped so that a failure gives null, adds nothing or
                    // gives a default, and never ends the InLine. Several handlers already catch
                    // their own errors and return defaults, so a broken Pricing still yields
                    // Pricing(CPM, "USD", 0.0) rather than null.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType == XmlPullParser.START_TAG) {
                            // Category and Advertiser read their attribute first and their text
                            // second, because readElementText leaves the START_TAG. A failing
                            // Category still adds an entry with value "", and a failing Advertiser
                            // gives name "". Expires keeps only text that is a whole Long: "3600"
                            // gives 3600, and "1h" gives null.
                            when (parser.name?.trim()) {
                                "AdSystem"           -> adSystem = try { parseAdSystem(parser) }           catch (_: Throwable) { null }
                                "AdTitle"            -> adTitle = readElementText(parser, "AdTitle")
                                "AdServingId"        -> adServingId = readElementText(parser, "AdServingId")
                                "Impression"         -> (try { parseImpression(parser) } catch (_: Throwable) { null })?.let { impressions.add(it) }
                                "Creatives"          -> try { parseCreatives(parser)?.let { creatives.addAll(it) } } catch (_: Throwable) {}
                                "Category"           -> try { parser.getAttributeValue(null, "authority").let { auth -> readElementText(parser, "Category").let { name -> AdCategory(authority = auth, value = name) } }.let { categories.add(it) } } catch (t: Throwable) { logError("Category", "parse error, using default, Category", t); categories.add(AdCategory(authority = null, value = "")) }
                                "Description"        -> desc = readElementText(parser, "Description").takeIf { it.isNotEmpty() }
                                "Advertiser"         -> advertiser = try { parser.getAttributeValue(null, "id").let { aid -> readElementText(parser, "Advertiser").let { name -> Advertiser(name = name, id = aid) } } } catch (t: Throwable) { logError("Advertiser", "parse error, using default, Advertiser", t); Advertiser(name = "", id = null) }
                                "Pricing"            -> pricing  = try { parsePricing(parser) }            catch (_: Throwable) { null }
                                "Survey"             -> survey   = readElementText(parser, "Survey").takeIf { it.isNotEmpty() }
                                "Expires"            -> expires  = readElementText(parser, "Expires").toLongOrNull()
                                "Error"              -> readUrlText(parser, "InLine.Error").takeIf { it.isNotEmpty() }?.let { errorUrls.add(it) }
                                "ViewableImpression" -> viewability = try { parseViewableImpression(parser) } catch (_: Throwable) { null }
                                "AdVerifications"    -> try { parseAdVerifications(parser)?.let { adVerifications.addAll(it) } } catch (_: Throwable) {}
                                "Extensions"         -> try { parseExtensions(parser)?.let { topLevelExtensions.addAll(it) } } catch (_: Throwable) {}
                                else                 -> skipElement(parser)
                            }
                        }
                    }

                    // A missing or failed AdSystem becomes name "Unknown" with no version.
                    InLineAd(
                        adSystem                    = adSystem ?: AdSystem(name = "Unknown", version = null),
                        adTitle                     = adTitle,
                        adServingId                 = adServingId,
                        impressions                 = impressions,
                        creatives                   = creatives,
                        categories                  = categories,
                        description                 = desc,
                        advertiser                  = advertiser,
                        pricing                     = pricing,
                        survey                      = survey,
                        expires                     = expires,
                        errorUrls                   = errorUrls,
                        viewableImpression          = viewability,
                        adVerifications             = adVerifications,
                        extensions                  = topLevelExtensions,
                    )
                }
                else -> throw XmlSyntaxException("Expected START_TAG for InLine", null)
            }
        } catch (e: ParseIssue) { throw e }
        catch (t: Throwable)      { throw VastTrackingD("Failed parsing <InLine> -L 227", t) }
    }

    /**
     * allowMultipleAds and followAdditionalWrappers use the strict boolean rule, so only exact
     * "true" or "false" count and anything else is null. Unlike InLine, a Wrapper must contain a
     * non-blank VASTAdTagURI, which is checked only after all children are read.
     */
    fun parseWrapper(parser: XmlPullParser): WrapperAd {
        return try {
            parser.require(XmlPullParser.START_TAG, null, "Wrapper")
            val allowMultiple     = parser.getAttributeValue(null, "allowMultipleAds")?.toBooleanStrictOrNull()
            // fallOnNoAd holds the followAdditionalWrappers attribute and is passed on under that
            // name.
            val fallOnNoAd        = parser.getAttributeValue(null, "followAdditionalWrappers")?.toBooleanStrictOrNull()

            var adServingId  = ""
            var wrapperUri   = ""
            var adSystem: AdSystem? = null
            val impressions  = mutableListOf<Impression2>()
            val errorUrls    = mutableListOf<String>()
            val creatives    = mutableListOf<Creative>()
            var viewability: ViewableImpression? = null
            val blockedCats  = mutableListOf<BlockedAdCategory>()
            val verifications = mutableListOf<Verification>()
            val extensions   = mutableListOf<Extension>()

            // Child handling mirrors parseInLine. The three spellings of VASTAdTagURI are matched
            // exactly, and the last one read wins even when it is empty. Each BlockedAdCategories
            // element adds one entry made of its authority attribute and its text.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "VASTAdTagURI", "VastAdTagUri", "VastAdTagURI" -> wrapperUri = readUrlText(parser, "VASTAdTagURI")
                        "AdSystem"           -> adSystem = try { parseAdSystem(parser) }           catch (_: Throwable) { null }
                        "AdServingId"        -> adServingId = readElementText(parser, "AdServingId")
                        "Impression"         -> (try { parseImpression(parser) } catch (_: Throwable) { null })?.let { impressions.add(it) }
                        "Error"              -> readUrlText(parser, "Wrapper.Error").takeIf { it.isNotEmpty() }?.let { errorUrls.add(it) }
                        "ViewableImpression" -> viewability = try { parseViewableImpression(parser) } catch (_: Throwable) { null }
                        "AdVerifications"    -> try { parseAdVerifications(parser)?.let { verifications.addAll(it) } } catch (_: Throwable) {}
                        "Creatives"          -> try { parseCreatives(parser)?.let { creatives.addAll(it) } } catch (_: Throwable) {}
                        "BlockedAdCategories" -> try { parser.getAttributeValue(null, "authority").let { auth -> readElementText(parser, "BlockedAdCategories").let { name -> BlockedAdCategory(authority = auth, value = name) } }.let { blockedCats.add(it) } } catch (t: Throwable) { logError("BlockedAdCategory", "parse error, using default, BlockedAdCategory", t); blockedCats.add(BlockedAdCategory(authority = null, value = "")) }
                        "Extensions"         -> try { parseExtensions(parser)?.let { extensions.addAll(it) } } catch (_: Throwable) {}
                        else                 -> skipElement(parser)
                    }
                }
            }

            // An empty or whitespace-only URI counts as missing. Every impression, error URL and
            // creative read so far is discarded along with the Wrapper.
            if (wrapperUri.isBlank()) throw MissingFieldException("VASTAdTagURI", "Wrapper")

            WrapperAd(
                adSystem               = adSystem ?: AdSystem(name = "Unknown", version = null),
                adServingId            = adServingId,
                vastAdTagUri           = wrapperUri,
                impressions            = impressions,
                errorUrls              = errorUrls,
                viewableImpression     = viewability,
                creatives              = creatives,
                followAdditionalWrappers = fallOnNoAd,
                blockedAdCategories    = blockedCats,
                allowMultipleAds       = allowMultiple,
                adVerifications        = verifications,
                extensions             = extensions,
            )
        } catch (e: ParseIssue) { throw e }
        catch (t: Throwable)      { throw VastTrackingD("Failed parsing <Wrapper> -L 293", t) }
    }

    /**
     * Children other than Creative are skipped. parseCreative catches its own errors and returns
     * an all-empty Creative, so a broken Creative still adds an entry.
     */
    fun parseCreatives(parser: XmlPullParser): List<Creative> {
        return try {
            // result is thrown away on failure: the catch returns an empty list, not the creatives
            // gathered before the error.
            val result = mutableListOf<Creative>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "Creative") {
                        (try { parseCreative(parser) } catch (_: Throwable) { null })?.let { result.add(it) }
                    } else skipElement(parser)
                }
            }
            result
        } catch (t: Throwable) { logError("Creatives", "parse error, using default, Creatives", t); emptyList() }
    }

    /**
     * Reads four attributes while on the Creative START_TAG. The loop keeps the last Linear,
     * NonLinearAds and CompanionAds it meets, plus every UniversalAdId and the contents of
     * CreativeExtensions.
     */
    fun parseCreative(parser: XmlPullParser): Creative {
        return try {
            val id           = parser.getAttributeValue(null, "id")
            val adId         = parser.getAttributeValue(null, "adId")
            val sequence     = parser.getAttributeValue(null, "sequence")?.toIntOrNull()
            val apiFramework = parser.getAttributeValue(null, "apiFramework")

            var lin: LinearAd?           = null
            var nonLinear: NonLinearAds? = null
            var companion: CompanionAds? = null
            val universalIds             = mutableListOf<UniversalAdId>()
            val creativeExtensions       = mutableListOf<CreativeExtension>()

            // Linear, NonLinearAds and CompanionAds failures go through recordDropped. Of the
            // three, only parseLinear rethrows; the other two return defaults from their own
            // catch. UniversalAdId reads idRegistry before its text, and a failing one is still
            // added with idValue "".
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "Linear" -> try { lin = parseLinear(parser) } catch (t: Throwable) { recordDropped(parser, "Linear", t) }
                        "NonLinearAds" -> try { nonLinear = parseNonLinearAds(parser) } catch (t: Throwable) { recordDropped(parser, "NonLinearAds", t) }
                        "CompanionAds" -> try { companion = parseCompanionAds(parser) } catch (t: Throwable) { recordDropped(parser, "CompanionAds", t) }
                        "UniversalAdId" -> try { parser.getAttributeValue(null, "idRegistry").let { reg -> readElementText(parser, "UniversalAdId").let { v -> universalIds.add(UniversalAdId(idRegistry = reg, idValue = v)) } } } catch (t: Throwable) { logError("UniversalAdId", "parse error, using default, UniversalAdId", t); universalIds.add(UniversalAdId(idRegistry = null, idValue = "")) }
                        "CreativeExtensions" -> try { parseCreativeExtensions(parser).let { creativeExtensions.addAll(it) } } catch (_: Throwable) {}
                        else -> skipElement(parser)
                    }
                }
            }
            // Built from positional arguments, so their order here must match the Creative
            // constructor's parameter order.
            Creative(id, adId, sequence, universalIds, lin, nonLinear, companion, creativeExtensions, apiFramework)
        } catch (t: Throwable) { logError("Creative", "parse error, using default, Creative", t); Creative(null, null, null, emptyList(), null, null, null, emptyList(), null) }
    }

    /**
     * Each CreativeExtension is kept as its type attribute plus its inner markup re-serialized by
     * readRawXml. readRawXml leaves the parser on </CreativeExtension> so the loop can go on, and
     * on its own failure it gives "", so the entry is still added with empty xmlData.
     */
    fun parseCreativeExtensions(parser: XmlPullParser): List<CreativeExtension> {
        return try {
            val result = mutableListOf<CreativeExtension>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "CreativeExtension") {
                        try {
                            val type = parser.getAttributeValue(null, "type")
                            val raw  = readRawXml(parser)
                            result.add(CreativeExtension(type = type, xmlData = raw))
                        } catch (t: Throwable) { recordDropped(parser, "CreativeExtension", t) }
                    } else skipElement(parser)
                }
            }
            result
        } catch (t: Throwable) { logError("CreativeExtensions", "parse error, using default, CreativeExtensions", t); emptyList() }
    }

    /**
     * Same shape as parseCreativeExtensions, for <Extensions> and <Extension>. type is read before
     * readRawXml moves the parser off the START_TAG.
     */
    fun parseExtensions(parser: XmlPullParser): List<Extension> {
        return try {
            val result = mutableListOf<Extension>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "Extension") {
                        try {
                            val type = parser.getAttributeValue(null, "type")
                            val raw  = readRawXml(parser)
                            result.add(Extension(type = type, xmlData = raw))
                        } catch (t: Throwable) { recordDropped(parser, "Extension", t) }
                    } else skipElement(parser)
                }
            }
            result
        } catch (t: Throwable) { logError("Extensions", "parse error, using default, Extensions", t); emptyList() }
    }

    /**
     * skipoffset is looked up in lowercase first and in camel case second, so when both are
     * present the lowercase one wins. The value is kept as raw text such as "00:00:05" or "10%".
     */
    fun parseLinear(parser: XmlPullParser): LinearAd {
        return try {
            val skipOffset   = parser.getAttributeValue(null, "skipoffset") ?: parser.getAttributeValue(null, "skipOffset")
            var mediaFiles: MediaFiles?            = null
            var duration     = ""
            var adParams: AdParameters?            = null
            var clicks: VideoClicks?               = null
            val trackingEvents = mutableListOf<TrackingEvent>()
            val icons          = mutableListOf<Icon>()

            // Duration, AdParameters and VideoClicks keep their last occurrence, while
            // TrackingEvents and Icons add to their lists. A MediaFiles failure is the only one
            // routed through recordDropped, because parseMediaFiles rethrows instead of returning
            // a default.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "Duration"       -> duration = readElementText(parser, "Duration")
                        "AdParameters"   -> adParams = try { parseAdParameters(parser) } catch (_: Throwable) { null }
                        "VideoClicks"    -> clicks = try { parseVideoClicks(parser) } catch (_: Throwable) { null }
                        "MediaFiles"     -> try { mediaFiles = parseMediaFiles(parser) } catch (t: Throwable) { recordDropped(parser, "MediaFiles", t) }
                        "TrackingEvents" -> try { parseTrackingEvents(parser)?.let { trackingEvents.addAll(it) } } catch (_: Throwable) {}
                        "Icons"          -> try { parseIcons(parser)?.let { icons.addAll(it) } } catch (_: Throwable) {}
                        else             -> skipElement(parser)
                    }
                }
            }
            // A missing or blank Duration becomes "00:00:00" and missing MediaFiles become an
            // empty MediaFiles, so the LinearAd built here has both.
            LinearAd(
                skipOffset     = skipOffset,
                duration       = duration.ifBlank { "00:00:00" },
                adParameters   = adParams,
                mediaFiles     = mediaFiles ?: MediaFiles(mediaFiles = emptyList(), mezzanine = null, interactiveCreativeFiles = emptyList(), closedCaptionFiles = emptyList()),
                videoClicks    = clicks,
                icons          = icons,
                trackingEvents = trackingEvents,
            )
        } catch (e: ParseIssue) { throw e }
        catch (t: Throwable)      { throw VastTrackingD("Failed parsing <Linear> -L 529 ", t) }
    }

    /**
     * parseIcon catches its own errors and returns an Icon with every field null or empty, so a
     * broken Icon still adds an entry.
     */
    fun parseIcons(parser: XmlPullParser): List<Icon> {
        return try {
            val result = mutableListOf<Icon>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "Icon") {
                        (try { parseIcon(parser) } catch (_: Throwable) { null })?.let { result.add(it) }
                    } else skipElement(parser)
                }
            }
            result
        } catch (t: Throwable) { logError("Icons", "parse error, using default, Icons", t); emptyList() }
    }

    /**
     * Every attribute is optional. width, height and pxratio that do not parse as numbers become
     * null rather than failing the Icon; width="50px" gives null.
     */
    fun parseIcon(parser: XmlPullParser): Icon {
        return try {
            val program      = parser.getAttributeValue(null, "program")
            val w            = parser.getAttributeValue(null, "width")?.toIntOrNull()
            val h            = parser.getAttributeValue(null, "height")?.toIntOrNull()
            val xPos         = parser.getAttributeValue(null, "xPosition")
            val yPos         = parser.getAttributeValue(null, "yPosition")
            val dur          = parser.getAttributeValue(null, "duration")
            val offset       = parser.getAttributeValue(null, "offset")
            val apiFramework = parser.getAttributeValue(null, "apiFramework")
            val pxratio      = parser.getAttributeValue(null, "pxratio")?.toFloatOrNull()
            val altText      = parser.getAttributeValue(null, "altText")
            val hoverText    = parser.getAttributeValue(null, "hoverText")

            val viewTracking = mutableListOf<String>()
            var iconClicks: IconClicks?                     = null
            var staticResource: StaticResource?             = null
            var iFrameResource: IFrameResource?             = null
            var htmlResource: HtmlResource?                 = null

            // Each resource kind keeps the last element of its kind, and all three may be set
            // together. creativeType is read from the StaticResource START_TAG before readUrlText
            // moves past it. HTMLResource text is only trimmed, while URL elements also have inner
            // whitespace runs collapsed. Only non-empty IconViewTracking URLs are added.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "StaticResource"     -> parser.getAttributeValue(null, "creativeType").let { ct -> staticResource = StaticResource(creativeType = ct, url = readUrlText(parser, "StaticResource")) }
                        "IFrameResource"     -> iFrameResource = IFrameResource(url = readUrlText(parser, "IFrameResource"))
                        "HTMLResource"       -> htmlResource = HtmlResource(html = readElementText(parser, "HTMLResource"))
                        "IconViewTracking"   -> readUrlText(parser, "IconViewTracking").takeIf { it.isNotEmpty() }?.let { viewTracking.add(it) }
                        "IconClicks"         -> iconClicks = try { parseIconClicks(parser) } catch (_: Throwable) { null }
                        else                 -> skipElement(parser)
                    }
                }
            }
            Icon(
                program              = program,
                width                = w,
                height               = h,
                xPosition            = xPos,
                yPosition            = yPos,
                duration             = dur,
                offset               = offset,
                apiFramework         = apiFramework,
                pxratio              = pxratio,
                altText              = altText,
                hoverText            = hoverText,
                staticResource       = staticResource,
                iFrameResource       = iFrameResource,
                htmlResource         = htmlResource,
                iconViewTracking     = viewTracking,
                iconClicks           = iconClicks,
            )
        } catch (t: Throwable) {
            logError("Icon", "parse error, using default, Icon", t)
            Icon(
                program              = null,
                width                = null,
                height               = null,
                xPosition            = null,
                yPosition            = null,
                duration             = null,
                offset               = null,
                apiFramework         = null,
                pxratio              = null,
                altText              = null,
                hoverText            = null,
                staticResource       = null,
                iFrameResource       = null,
                htmlResource         = null,
                iconViewTracking     = emptyList(),
                iconClicks           = null,
            )
        }
    }

    /**
     * The last IconClickThrough wins, and an empty one sets it to null. IconClickTracking entries
     * are added only when non-empty, and fallback images from every IconClickFallbackImages
     * element are appended.
     */
    fun parseIconClicks(parser: XmlPullParser): IconClicks {
        return try {
            var url: String?                               = null
            val trackings                                  = mutableListOf<String>()
            val fallbacks                                  = mutableListOf<IconClickFallbackImage>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "IconClickThrough"        -> url = readUrlText(parser, "IconClickThrough").takeIf { it.isNotEmpty() }
                        "IconClickTracking"       -> readUrlText(parser, "IconClickTracking").takeIf { it.isNotEmpty() }?.let { trackings.add(it) }
                        "IconClickFallbackImages" -> try { parseIconClickFallbackImages(parser)?.let { fallbacks.addAll(it) } } catch (_: Throwable) {}
                        else                      -> skipElement(parser)
                    }
                }
            }
            IconClicks(iconClickThrough = url, iconClickTrackings = trackings, iconClickFallbackImages = fallbacks)
        } catch (t: Throwable) { logError("IconClicks", "parse error, using default, IconClicks", t); IconClicks(iconClickThrough = null, iconClickTrackings = emptyList(), iconClickFallbackImages = emptyList()) }
    }

    /**
     * Collects IconClickFallbackImage children. As with icons, a broken one comes back from
     * parseIconClickFallbackImage as an all-null entry and is still added.
     */
    fun parseIconClickFallbackImages(parser: XmlPullParser): List<IconClickFallbackImage> {
        return try {
            val result = mutableListOf<IconClickFallbackImage>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "IconClickFallbackImage") {
                        (try { parseIconClickFallbackImage(parser) } catch (_: Throwable) { null })?.let { result.add(it) }
                    } else skipElement(parser)
                }
            }
            result
        } catch (t: Throwable) { logError("IconClickFallbackImages", "parse error, using default, IconClickFallbackImages", t); emptyList() }
    }

    /**
     * A successful parse without AltText gives altText "", while the fallback built in the catch
     * gives null. Each resource kind keeps its last element, as in parseIcon.
     */
    fun parseIconClickFallbackImage(parser: XmlPullParser): IconClickFallbackImage {
        return try {
            val width        = parser.getAttributeValue(null, "width")?.toIntOrNull()
            val height       = parser.getAttributeValue(null, "height")?.toIntOrNull()
            var altText      = ""
            var staticResource: StaticResource?  = null
            var iFrameResource: IFrameResource?  = null
            var htmlResource: HtmlResource?      = null

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "AltText"       -> altText = readElementText(parser, "AltText")
                        "StaticResource" -> parser.getAttributeValue(null, "creativeType").let { ct -> staticResource = StaticResource(creativeType = ct, url = readUrlText(parser, "StaticResource")) }
                        "IFrameResource" -> iFrameResource = IFrameResource(url = readUrlText(parser, "IFrameResource"))
                        "HTMLResource"   -> htmlResource = HtmlResource(html = readElementText(parser, "HTMLResource"))
                        else             -> skipElement(parser)
                    }
                }
            }
            IconClickFallbackImage(width = width, height = height, altText = altText, staticResource = staticResource, iFrameResource = iFrameResource, htmlResource = htmlResource)
        } catch (t: Throwable) { logError("IconClickFallbackImage", "parse error, using default, IconClickFallbackImage", t); IconClickFallbackImage(width = null, height = null, altText = null, staticResource = null, iFrameResource = null, htmlResource = null) }
    }

    /**
     * Gathers every MediaFile and InteractiveCreativeFile, the captions from each
     * ClosedCaptionFiles element and the last Mezzanine. parseMediaFile and
     * parseInteractiveCreativeFile return defaults on failure, so their entries are kept even
     * then, with url "". Unlike most collection parsers here, this one rethrows, so parseLinear
     * logs the MediaFiles and uses an empty one.
     */
    fun parseMediaFiles(parser: XmlPullParser): MediaFiles {
        return try {
            val mediaFiles             = mutableListOf<MediaFile>()
            val interactiveCreativeFiles = mutableListOf<InteractiveCreativeFile>()
            val closedCaptionFiles     = mutableListOf<ClosedCaptionFile>()
            var mezzanine: Mezzanine?  = null

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "MediaFile"                  -> (try { parseMediaFile(parser) } catch (_: Throwable) { null })?.let { mediaFiles.add(it) }
                        "InteractiveCreativeFile"    -> (try { parseInteractiveCreativeFile(parser) } catch (_: Throwable) { null })?.let { interactiveCreativeFiles.add(it) }
                        "ClosedCaptionFiles"         -> try { parseClosedCaptionFiles(parser)?.let { closedCaptionFiles.addAll(it) } } catch (_: Throwable) {}
                        "Mezzanine"                  -> mezzanine = try { parseMezzanine(parser) } catch (_: Throwable) { null }
                        else                         -> skipElement(parser)
                    }
                }
            }
            MediaFiles(
                mediaFiles                = mediaFiles,
                mezzanine                 = mezzanine,
                interactiveCreativeFiles  = interactiveCreativeFiles,
                closedCaptionFiles        = closedCaptionFiles,
            )
        } catch (e: ParseIssue) { throw e }
        catch (t: Throwable)      { throw VastTrackingD("Failed parsing <MediaFiles> -L 571 ", t) }
    }

    /**
     * Each entry keeps type and language as written plus the URL text, and it is added even when
     * that text is empty.
     */
    fun parseClosedCaptionFiles(parser: XmlPullParser): List<ClosedCaptionFile> {
        return try {
            val result = mutableListOf<ClosedCaptionFile>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "ClosedCaptionFile") {
                        try {
                            val type     = parser.getAttributeValue(null, "type")
                            val language = parser.getAttributeValue(null, "language")
                            readUrlText(parser, "ClosedCaptionFile").let { url ->
                                result.add(ClosedCaptionFile(type = type, language = language, url = url))
                            }
                        } catch (t: Throwable) { recordDropped(parser, "ClosedCaptionFile", t) }
                    } else skipElement(parser)
                }
            }
            result
        } catch (t: Throwable) { logError("ClosedCaptionFiles", "parse error, using default, ClosedCaptionFiles", t); emptyList() }
    }

    /**
     * variableDuration is false when the attribute is missing or is not exactly "true" or "false";
     * "1" gives false.
     */
    fun parseInteractiveCreativeFile(parser: XmlPullParser): InteractiveCreativeFile {
        return try {
            val type             = parser.getAttributeValue(null, "type")
            val apiFramework     = parser.getAttributeValue(null, "apiFramework")
            val variableDuration = parser.getAttributeValue(null, "variableDuration")?.toBooleanStrictOrNull() ?: false
            // url is read last because nextText leaves the START_TAG, and the attribute reads
            // above depend on still being on it.
            InteractiveCreativeFile(
                type             = type,
                apiFramework     = apiFramework,
                url              = readUrlText(parser, "InteractiveCreativeFile"),
                variableDuration = variableDuration,
            )
        } catch (t: Throwable) { logError("InteractiveCreativeFile", "parse error, using default, InteractiveCreativeFile", t); InteractiveCreativeFile(type = null, apiFramework = null, url = "", variableDuration = false) }
    }

    fun parsePricing(parser: XmlPullParser): Pricing {
        return try {
            // model and currency are trimmed, and they default to CPM and USD only when the
            // attribute is absent; a present but empty currency stays "".
            val model    = parser.getAttributeValue(null, "model")?.trim() ?: "CPM"
            val currency = parser.getAttributeValue(null, "currency")?.trim() ?: "USD"
            val amountText = readElementText(parser, "Pricing").ifEmpty { "0.0" }.replace(Regex("[^0-9.]"), "").ifEmpty { "0.0" }
            val amount   = amountText.toDoubleOrNull() ?: 0.0
            // The model is uppercased before the enum lookup, so "cpm" matches CPM. An unknown
            // model is logged and replaced by CPM, and the currency and amount are kept.
            val pricingModel = runCatching { PricingModel.valueOf(model.uppercase()) }
                .getOrElse { t -> logError("Pricing", "unknown pricing model '$model', defaulting to CPM", t); PricingModel.CPM }
            Pricing(model = pricingModel, currency = currency, value = amount)
        } catch (t: Throwable) { logError("Pricing", "parse error, using default, Pricing", t); Pricing(model = PricingModel.CPM, currency = "USD", value = 0.0) }
    }

    /**
     * Each of the three URL kinds may repeat. The lists grow by creating a new list with the URL
     * appended, and empty texts are left out.
     */
    fun parseViewableImpression(parser: XmlPullParser): ViewableImpression {
        return try {
            val id = parser.getAttributeValue(null, "id")
            var viewable: List<String>      = emptyList()
            var notViewable: List<String>   = emptyList()
            var viewUndetermined: List<String> = emptyList()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "Viewable"          -> readUrlText(parser, "Viewable").let   { if (it.isNotEmpty()) viewable = viewable + it }
                        "NotViewable"       -> readUrlText(parser, "NotViewable").let { if (it.isNotEmpty()) notViewable = notViewable + it }
                        "ViewUndetermined"  -> readUrlText(parser, "ViewUndetermined").let { if (it.isNotEmpty()) viewUndetermined = viewUndetermined + it }
                        else                -> skipElement(parser)
                    }
                }
            }
            ViewableImpression(viewableUrls = viewable, notViewableUrls = notViewable, viewUndeterminedUrls = viewUndetermined, impressionId = id)
        } catch (t: Throwable) { logError("ViewableImpression", "parse error, using default, ViewableImpression", t); ViewableImpression(viewableUrls = emptyList(), notViewableUrls = emptyList(), viewUndeterminedUrls = emptyList(), impressionId = null) }
    }

    /**
     * Collects Verification children. parseVerification returns an empty Verification on failure,
     * and that entry is still added.
     */
    fun parseAdVerifications(parser: XmlPullParser): List<Verification> {
        return try {
            val result = mutableListOf<Verification>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "Verification") {
                        (try { parseVerification(parser) } catch (_: Throwable) { null })?.let { result.add(it) }
                    } else skipElement(parser)
                }
            }
            result
        } catch (t: Throwable) { logError("AdVerifications", "parse error, using default, AdVerifications", t); emptyList() }
    }

    fun parseVerification(parser: XmlPullParser): Verification {
        return try {
            val vendor              = parser.getAttributeValue(null, "vendor")
            var verificationParams: String? = null
            val jsResources                 = mutableListOf<JavaScriptResource>()
            val execResources               = mutableListOf<ExecutableResource>()
            val trackingEvents              = mutableListOf<TrackingEvent>()

            // VerificationParameters keeps its last occurrence, and an empty one resets it to
            // null. JavaScriptResource and ExecutableResource read their attributes before their
            // URL text and are added even with an empty URL. browserOptional is false unless it is
            // exactly "true".
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "VerificationParameters" -> readElementText(parser, "VerificationParameters").takeIf { it.isNotEmpty() }.also { verificationParams = it }
                        "JavaScriptResource" -> try {
                            val apiFw         = parser.getAttributeValue(null, "apiFramework")
                            val browserOpt    = parser.getAttributeValue(null, "browserOptional")?.toBooleanStrictOrNull() ?: false
                            readUrlText(parser, "JavaScriptResource").let { url -> jsResources.add(JavaScriptResource(url = url, apiFramework = apiFw, browserOptional = browserOpt)) }
                        } catch (t: Throwable) { recordDropped(parser, "JavaScriptResource", t) }
                        "ExecutableResource" -> try {
                            val apiFw    = parser.getAttributeValue(null, "apiFramework")
                            val type     = parser.getAttributeValue(null, "type")
                            readUrlText(parser, "ExecutableResource").let { url -> execResources.add(ExecutableResource(url = url, apiFramework = apiFw, type = type)) }
                        } catch (t: Throwable) { recordDropped(parser, "ExecutableResource", t) }
                        "TrackingEvents" -> try { parseTrackingEvents(parser)?.let { trackingEvents.addAll(it) } } catch (_: Throwable) {}
                        else -> skipElement(parser)
                    }
                }
            }
            Verification(vendor = vendor, javaScriptResources = jsResources, executableResources = execResources, trackingEvents = trackingEvents, verificationParameters = verificationParams)
        } catch (t: Throwable) { logError("Verification", "parse error, using default, Verification", t); Verification(vendor = null, javaScriptResources = emptyList(), executableResources = emptyList(), trackingEvents = emptyList(), verificationParameters = null) }
    }

    fun parseCompanionAds(parser: XmlPullParser): CompanionAds {
        return try {
            // The value is lowercased and trimmed, so " ALL " gives ALL; a missing or any other
            // value gives NONE.
            val required = when (parser.getAttributeValue(null, "required")?.lowercase()?.trim()) {
                "all" -> CreativeKind.ALL
                "any" -> CreativeKind.ANY
                else  -> CreativeKind.NONE
            }
            val companions = mutableListOf<Companion>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "Companion") {
                        (try { parseCompanion(parser) } catch (_: Throwable) { null })?.let { companions.add(it) }
                    } else skipElement(parser)
                }
            }
            CompanionAds(required = required, companions = companions)
        } catch (t: Throwable) { logError("CompanionAds", "parse error, using default, CompanionAds", t); CompanionAds(required = CreativeKind.NONE, companions = emptyList()) }
    }

    /**
     * width and height default to 0 when missing or not integers, while the asset and expanded
     * sizes stay null. renderingMode matches "end-card" or "concurrent" ignoring case; anything
     * else, including a missing attribute, gives DEFAULT.
     */
    fun parseCompanion(parser: XmlPullParser): Companion {
        return try {
            val id       = parser.getAttributeValue(null, "id")
            val w        = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
            val h        = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
            val assetW   = parser.getAttributeValue(null, "assetWidth")?.toIntOrNull()
            val assetH   = parser.getAttributeValue(null, "assetHeight")?.toIntOrNull()
            val expW     = parser.getAttributeValue(null, "expandedWidth")?.toIntOrNull()
            val expH     = parser.getAttributeValue(null, "expandedHeight")?.toIntOrNull()
            val apiFw    = parser.getAttributeValue(null, "apiFramework")
            val slotId   = parser.getAttributeValue(null, "adSlotId")
            val pxratio  = parser.getAttributeValue(null, "pxratio")?.toFloatOrNull()
            val renderingMode = when (parser.getAttributeValue(null, "renderingMode")?.lowercase()?.trim()) {
                "end-card"   -> MediaKind.END_CARD
                "concurrent" -> MediaKind.CONCURRENT
                else         -> MediaKind.DEFAULT
            }

            var staticResource: StaticResource?          = null
            var iFrameResource: IFrameResource?          = null
            var htmlResource: HtmlResource?              = null
            var altText: String?                         = null
            var companionClickThrough: String?           = null
            val companionClickTracking                   = mutableListOf<String>()
            var adParameters: AdParameters?              = null
            val trackingEvents                           = mutableListOf<TrackingEvent>()

            // As in parseIcon, each resource kind keeps its last element. AltText and
            // CompanionClickThrough turn empty text into null, so an empty last
            // CompanionClickThrough clears an earlier one. CompanionClickTracking entries are
            // added only when non-empty.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "StaticResource"   -> parser.getAttributeValue(null, "creativeType").let { ct -> staticResource = StaticResource(creativeType = ct, url = readUrlText(parser, "StaticResource")) }
                        "IFrameResource"   -> iFrameResource = IFrameResource(url = readUrlText(parser, "IFrameResource"))
                        "HTMLResource"     -> htmlResource = HtmlResource(html = readElementText(parser, "HTMLResource"))
                        "AltText"          -> altText = readElementText(parser, "AltText").ifEmpty { null }
                        "CompanionClickThrough" -> readUrlText(parser, "CompanionClickThrough").ifEmpty { null }.also { companionClickThrough = it }
                        "CompanionClickTracking" -> readUrlText(parser, "CompanionClickTracking").takeIf { it.isNotEmpty() }?.let { companionClickTracking.add(it) }
                        "AdParameters"     -> adParameters = try { parseAdParameters(parser) } catch (_: Throwable) { null }
                        "TrackingEvents"   -> try { parseTrackingEvents(parser)?.let { trackingEvents.addAll(it) } } catch (_: Throwable) {}
                        else               -> skipElement(parser)
                    }
                }
            }
            Companion(
                id                   = id,
                width                = w,
                height               = h,
                assetWidth           = assetW,
                assetHeight          = assetH,
                expandedWidth        = expW,
                expandedHeight       = expH,
                apiFramework         = apiFw,
                adSlotId             = slotId,
                pxratio              = pxratio,
                renderingMode        = renderingMode,
                staticResource       = staticResource,
                iFrameResource       = iFrameResource,
                htmlResource         = htmlResource,
                altText              = altText,
                companionClickThrough = companionClickThrough,
                companionClickTrackings    = companionClickTracking,
                adParameters         = adParameters,
                trackingEvents       = trackingEvents,
            )
        } catch (t: Throwable) {
            logError("Companion", "parse error, using default, Companion", t)
            Companion(
                id                   = null,
                width                = 0,
                height               = 0,
                assetWidth           = null,
                assetHeight          = null,
                expandedWidth        = null,
                expandedHeight       = null,
                apiFramework         = null,
                adSlotId             = null,
                pxratio              = null,
                renderingMode        = MediaKind.DEFAULT,
                staticResource       = null,
                iFrameResource       = null,
                htmlResource         = null,
                altText              = null,
                companionClickThrough = null,
                companionClickTrackings    = emptyList(),
                adParameters         = null,
                trackingEvents       = emptyList(),
            )
        }
    }

    /**
     * Gathers the NonLinear children and the TrackingEvents that sit beside them at this level. A
     * failure gives an empty NonLinearAds.
     */
    fun parseNonLinearAds(parser: XmlPullParser): NonLinearAds {
        return try {
            val nonLinears     = mutableListOf<NonLinear>()
            val trackingEvents = mutableListOf<TrackingEvent>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "NonLinear"      -> (try { parseNonLinear(parser) } catch (_: Throwable) { null })?.let { nonLinears.add(it) }
                        "TrackingEvents" -> try { parseTrackingEvents(parser)?.let { trackingEvents.addAll(it) } } catch (_: Throwable) {}
                        else             -> skipElement(parser)
                    }
                }
            }
            NonLinearAds(nonLinears = nonLinears, trackingEvents = trackingEvents)
        } catch (t: Throwable) { logError("NonLinearAds", "parse error, using default, NonLinearAds", t); NonLinearAds(nonLinears = emptyList(), trackingEvents = emptyList()) }
    }

    /**
     * Attribute defaults follow parseCompanion: width and height 0, expanded sizes null, and
     * scalable and maintainAspectRatio set only for exact true or false. minSuggestedDuration is
     * kept as raw text.
     */
    fun parseNonLinear(parser: XmlPullParser): NonLinear {
        return try {
            val id           = parser.getAttributeValue(null, "id")
            val w            = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
            val h            = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
            val expW         = parser.getAttributeValue(null, "expandedWidth")?.toIntOrNull()
            val expH         = parser.getAttributeValue(null, "expandedHeight")?.toIntOrNull()
            val scalable     = parser.getAttributeValue(null, "scalable")?.toBooleanStrictOrNull()
            val maintainAR   = parser.getAttributeValue(null, "maintainAspectRatio")?.toBooleanStrictOrNull()
            val minDuration  = parser.getAttributeValue(null, "minSuggestedDuration")
            val apiFw        = parser.getAttributeValue(null, "apiFramework")
            val slotId       = parser.getAttributeValue(null, "adSlotId")
            val pxratio      = parser.getAttributeValue(null, "pxratio")?.toFloatOrNull()

            // Unlike Icon and Companion, a single variable holds the resource, so whichever of
            // StaticResource, IFrameResource or HTMLResource comes last replaces the others. When
            // none is present the NonLinear carries an empty StaticResource2 with url "".
            var staticResource: CreativeResource            = StaticResource2(creativeType = null, url = "")
            var nonLinearClickThrough: String?              = null
            val nonLinearClickTracking                      = mutableListOf<String>()
            var adParameters: AdParameters?                 = null

            // NonLinearClickThrough keeps its last value, and empty text gives null.
            // NonLinearClickTracking adds only non-empty URLs.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "StaticResource" -> parser.getAttributeValue(null, "creativeType").let { ct -> staticResource = StaticResource2(creativeType = ct, url = readUrlText(parser, "StaticResource")) }
                        "IFrameResource" -> staticResource = IFrame(url = readUrlText(parser, "IFrameResource"))
                        "HTMLResource"   -> staticResource = Html(html = readElementText(parser, "HTMLResource"))
                        "NonLinearClickThrough" -> readUrlText(parser, "NonLinearClickThrough").ifEmpty { null }.also { nonLinearClickThrough = it }
                        "NonLinearClickTracking" -> readUrlText(parser, "NonLinearClickTracking").takeIf { it.isNotEmpty() }?.let { nonLinearClickTracking.add(it) }
                        "AdParameters"   -> adParameters = try { parseAdParameters(parser) } catch (_: Throwable) { null }
                        else             -> skipElement(parser)
                    }
                }
            }
            NonLinear(
                id                     = id,
                width                  = w,
                height                 = h,
                expandedWidth          = expW,
                expandedHeight         = expH,
                scalable               = scalable,
                maintainAspectRatio    = maintainAR,
                minSuggestedDuration   = minDuration,
                apiFramework           = apiFw,
                adSlotId               = slotId,
                pxratio                = pxratio,
                resource               = staticResource,
                nonLinearClickThrough = nonLinearClickThrough,
                nonLinearClickTrackings = nonLinearClickTracking,
                adParameters           = adParameters,
            )
        } catch (t: Throwable) {
            logError("NonLinear", "parse error, using default, NonLinear", t)
            NonLinear(
                id                     = null,
                width                  = 0,
                height                 = 0,
                expandedWidth          = null,
                expandedHeight         = null,
                scalable               = null,
                maintainAspectRatio    = null,
                minSuggestedDuration   = null,
                apiFramework           = null,
                adSlotId               = null,
                pxratio                = null,
                resource               = StaticResource2(creativeType = null, url = ""),
                nonLinearClickThrough = null,
                nonLinearClickTrackings = emptyList(),
                adParameters           = null,
            )
        }
    }

    fun parseMediaFile(parser: XmlPullParser): MediaFile {
        return try {
            val id             = parser.getAttributeValue(null, "id")
            // parseDelivery gives PROGRESSIVE for anything except "streaming", including a missing
            // attribute.
            val delivery       = parseDelivery(parser.getAttributeValue(null, "delivery"))
            // type falls back to the mediaType attribute and then to "". A file with only
            // mediaType="video/mp4" therefore gets that value both as type and as mediaType.
            val type           = parser.getAttributeValue(null, "type") ?: parser.getAttributeValue(null, "mediaType") ?: ""
            // width and height default to 0. Bitrates and fileSize stay null when missing or not
            // whole numbers, so bitrate="800k" gives null.
            val width          = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
            val height         = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
            val codec          = parser.getAttributeValue(null, "codec")
            val bitrate        = parser.getAttributeValue(null, "bitrate")?.toIntOrNull()
            val minBitrate     = parser.getAttributeValue(null, "minBitrate")?.toIntOrNull()
            val maxBitrate     = parser.getAttributeValue(null, "maxBitrate")?.toIntOrNull()
            val scalable       = parser.getAttributeValue(null, "scalable")?.toBooleanStrictOrNull()
            val maintainAR     = parser.getAttributeValue(null, "maintainAspectRatio")?.toBooleanStrictOrNull()
            val fileSize       = parser.getAttributeValue(null, "fileSize")?.toLongOrNull()
            val mediaType      = parser.getAttributeValue(null, "mediaType")
            val apiFramework   = parser.getAttributeValue(null, "apiFramework")
            // Named arguments are evaluated in the order written. url calls nextText and moves
            // the parser to the END_TAG, so it has to stay after every attribute read above;
            // attributes can only be read while the parser sits on the START_TAG.
            MediaFile(
                id               = id,
                delivery         = delivery,
                type             = type,
                width            = width,
                height           = height,
                codec            = codec,
                bitrate          = bitrate,
                minBitrate       = minBitrate,
                maxBitrate       = maxBitrate,
                scalable         = scalable,
                maintainAspectRatio = maintainAR,
                fileSize         = fileSize,
                mediaType        = mediaType,
                apiFramework     = apiFramework,
                url              = readUrlText(parser, "MediaFile"),
            )
        } catch (t: Throwable) {
            logError("MediaFile", "parse error, using default, MediaFile", t)
            MediaFile(
                id               = null,
                delivery         = DeliveryType.PROGRESSIVE,
                type             = "",
                width            = 0,
                height           = 0,
                codec            = null,
                bitrate          = null,
                minBitrate       = null,
                maxBitrate       = null,
                scalable         = null,
                maintainAspectRatio = null,
                fileSize         = null,
                mediaType        = null,
                apiFramework     = null,
                url              = "",
            )
        }
    }

    /**
     * Reads the same kind of attributes as parseMediaFile, but type has no fallback and stays null
     * when missing. The url is again read last, after every attribute.
     */
    fun parseMezzanine(parser: XmlPullParser): Mezzanine {
        return try {
            val id          = parser.getAttributeValue(null, "id")
            val delivery    = parseDelivery(parser.getAttributeValue(null, "delivery"))
            val type        = parser.getAttributeValue(null, "type")
            val width       = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
            val height      = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
            val codec       = parser.getAttributeValue(null, "codec")
            val fileSize    = parser.getAttributeValue(null, "fileSize")?.toLongOrNull()
            val mediaType   = parser.getAttributeValue(null, "mediaType")
            Mezzanine(
                id        = id,
                delivery  = delivery,
                type      = type,
                width     = width,
                height    = height,
                fileSize  = fileSize,
                mediaType = mediaType,
                codec     = codec,
                url       = readUrlText(parser, "Mezzanine"),
            )
        } catch (t: Throwable) {
            logError("Mezzanine", "parse error, using default, Mezzanine", t)
            Mezzanine(
                id        = null,
                delivery  = DeliveryType.PROGRESSIVE,
                type      = null,
                width     = 0,
                height    = 0,
                fileSize  = null,
                mediaType = null,
                codec     = null,
                url       = "",
            )
        }
    }

    /**
     * The last non-blank ClickThrough wins, and a blank one leaves the earlier value, unlike the
     * click-through fields elsewhere here. ClickTracking and CustomClick add one entry per
     * non-blank URL, each with its id attribute read first.
     */
    fun parseVideoClicks(parser: XmlPullParser): VideoClicks {
        return try {
            var clickThrough: ClickThrough? = null
            val clickTracking               = mutableListOf<ClickTracking>()
            val customClicks                = mutableListOf<CustomClick>()

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name?.trim()) {
                        "ClickThrough" -> try {
                            val id  = parser.getAttributeValue(null, "id")
                            val url = readUrlText(parser, "ClickThrough")
                            if (url.isNotBlank()) clickThrough = ClickThrough(id = id, url = url)
                        } catch (t: Throwable) { recordDropped(parser, "ClickThrough", t) }
                        "ClickTracking" -> try {
                            val id  = parser.getAttributeValue(null, "id")
                            val url = readUrlText(parser, "ClickTracking")
                            if (url.isNotBlank()) clickTracking.add(ClickTracking(id = id, url = url))
                        } catch (t: Throwable) { recordDropped(parser, "ClickTracking", t) }
                        "CustomClick" -> try {
                            val id  = parser.getAttributeValue(null, "id")
                            val url = readUrlText(parser, "CustomClick")
                            if (url.isNotBlank()) customClicks.add(CustomClick(id = id, url = url))
                        } catch (t: Throwable) { recordDropped(parser, "CustomClick", t) }
                        else -> skipElement(parser)
                    }
                }
            }
            VideoClicks(clickThrough = clickThrough, clickTrackings = clickTracking, customClicks = customClicks)
        } catch (t: Throwable) { logError("VideoClicks", "parse error, using default, VideoClicks", t); VideoClicks(clickThrough = null, clickTrackings = emptyList(), customClicks = emptyList()) }
    }

    /**
     * Children other than Tracking are skipped. event and offset are read before the URL text, and
     * a Tracking with a blank URL is left out. offset stays raw text such as "00:00:10" or "25%".
     */
    fun parseTrackingEvents(parser: XmlPullParser): List<TrackingEvent> {
        return try {
            val result = mutableListOf<TrackingEvent>()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name?.trim() == "Tracking") {
                        try {
                            val eventType    = parser.getAttributeValue(null, "event")
                            val offset       = parser.getAttributeValue(null, "offset")
                            val url          = readUrlText(parser, "Tracking")
                            // The event name goes through parseEventType, which matches
                            // case-sensitively: "firstQuartile" gives FIRST_QUARTILE, while
                            // "FirstQuartile" or an unknown name gives OTHER_AD_INTERACTION.
                            if (url.isNotBlank()) result.add(TrackingEvent(event = parseEventType(eventType), offset = offset, url = url))
                        } catch (t: Throwable) { recordDropped(parser, "Tracking", t) }
                    } else skipElement(parser)
                }
            }
            result
        } catch (t: Throwable) { logError("TrackingEvents", "parse error, using default, TrackingEvents", t); emptyList() }
    }

    /**
     * nextText returns the element's text and leaves the parser on its END_TAG, which every
     * caller's loop relies on. Any run of whitespace, line breaks included, becomes one space and
     * the ends are trimmed; "abc" followed by a line break and an indented "def" reads as "abc
     * def".
     */
    fun readUrlText(parser: XmlPullParser, tag: String): String {
        if (parser.eventType != XmlPullParser.START_TAG) return ""
        // A START_TAG and its matching END_TAG report the same depth, so on failure moveToEndTag
        // stops at this element's end. nextText throws when the element contains a child element,
        // for example; the text is then lost and "" is returned.
        val depth = parser.depth
        return try { parser.nextText().orEmpty().replace(Regex("\\s+"), " ").trim() }
        catch (t: Throwable) { logError(tag.ifEmpty { "readUrlText" }, "URL text read failed", t); moveToEndTag(parser, depth); "" }
    }

    // Advances to the END_TAG at the given depth so callers resume after the element.
    private fun moveToEndTag(parser: XmlPullParser, depth: Int) {
        try {
            // The wrapped next() throws at the end of the document, and the empty catch turns that
            // into the loop's exit, so a missing END_TAG cannot keep this loop running.
            while (!(parser.eventType == XmlPullParser.END_TAG && parser.depth == depth)) parser.next()
        } catch (_: Throwable) {}
    }

    /**
     * Works like readUrlText but trims only the ends, keeping inner whitespace and line breaks;
     * this matters for HTMLResource, AdParameters and VerificationParameters content. The text is
     * the decoded character data, so CDATA content arrives without its markers.
     */
    fun readElementText(parser: XmlPullParser, tag: String): String {
        if (parser.eventType != XmlPullParser.START_TAG) return ""
        val depth = parser.depth
        return try { parser.nextText().trim() }
        catch (t: Throwable) { logError(tag.ifEmpty { "readElementText" }, "text read failed", t); moveToEndTag(parser, depth); "" }
    }

    /**
     * Compares case-insensitively after trimming. Null, empty or unknown values become VIDEO, so
     * "Audio " gives AUDIO and "banner" gives VIDEO.
     */
    fun parseAdType(v: String?): AdType {
        return try {
            when (v?.lowercase()?.trim()) {
                "video"   -> AdType.VIDEO
                "audio"   -> AdType.AUDIO
                "hybrid"  -> AdType.HYBRID
                else      -> AdType.VIDEO
            }
        } catch (t: Throwable) { logError("AdType", "adType parse failed", t); AdType.VIDEO }
    }

    /**
     * "Streaming" in any case gives STREAMING. Every other value, null included, gives
     * PROGRESSIVE, the same result as an explicit "progressive".
     */
    fun parseDelivery(v: String?): DeliveryType {
        return try {
            when (v?.lowercase()?.trim()) {
                "streaming"   -> DeliveryType.STREAMING
                "progressive" -> DeliveryType.PROGRESSIVE
                else          -> DeliveryType.PROGRESSIVE
            }
        } catch (t: Throwable) { logError("Delivery", "parse error, using default, Delivery", t); DeliveryType.PROGRESSIVE }
    }

    /**
     * Only trims, with no lowercasing, unlike parseAdType. Every unmatched or null name falls into
     * OTHER_AD_INTERACTION, the same value "otherAdInteraction" maps to, so the two cannot be told
     * apart afterwards.
     */
    fun parseEventType(e: String?): EventType {
        return try {
            when (e?.trim()) {
                "start"                   -> EventType.START
                "firstQuartile"           -> EventType.FIRST_QUARTILE
                "midpoint"                -> EventType.MIDPOINT
                "thirdQuartile"           -> EventType.THIRD_QUARTILE
                "complete"                -> EventType.COMPLETE
                "mute"                    -> EventType.MUTE
                "unmute"                  -> EventType.UNMUTE
                "pause"                   -> EventType.PAUSE
                "resume"                  -> EventType.RESUME
                "skip"                    -> EventType.SKIP
                "closeLinear"             -> EventType.CLOSE_LINEAR
                "close"                   -> EventType.CLOSE
                "error"                   -> EventType.ERROR
                "acceptInvitation"        -> EventType.ACCEPT_INVITATION
                "creativeView"            -> EventType.CREATIVE_VIEW
                "interactiveStart"        -> EventType.INTERACTIVE_START
                "loaded"                  -> EventType.LOADED
                "otherAdInteraction"      -> EventType.OTHER_AD_INTERACTION
                "playerCollapse"          -> EventType.PLAYER_COLLAPSE
                "playerExpand"            -> EventType.PLAYER_EXPAND
                "progress"                -> EventType.PROGRESS
                "rewind"                  -> EventType.REWIND
                "verificationNotExecuted" -> EventType.VERIFICATION_NOT_EXECUTED
                else                      -> EventType.OTHER_AD_INTERACTION
            }
        } catch (_: Throwable) { EventType.OTHER_AD_INTERACTION }
    }

    /**
     * version is read before the text. Blank or missing text gives the name "Unknown", the same
     * name the InLine and Wrapper builders use when AdSystem is absent.
     */
    fun parseAdSystem(parser: XmlPullParser): AdSystem {
        return try {
            parser.getAttributeValue(null, "version").let { version ->
                AdSystem(name = readElementText(parser, "AdSystem").ifBlank { "Unknown" }, version = version)
            }
        } catch (t: Throwable) { logError("AdSystem", "parse error, using default, AdSystem", t); AdSystem(name = "Unknown", version = null) }
    }

    /**
     * xmlEncoded is only a flag copied from the attribute, and anything but exactly "true" or
     * "false" gives false. The text is returned trimmed but not decoded here.
     */
    fun parseAdParameters(parser: XmlPullParser): AdParameters {
        return try {
            val xmlEncoded = parser.getAttributeValue(null, "xmlEncoded")?.toBooleanStrictOrNull() ?: false
            AdParameters(value = readElementText(parser, "AdParameters"), xmlEncoded = xmlEncoded)
        } catch (t: Throwable) { logError("AdParameters", "parse error, using default, AdParameters", t); AdParameters(value = "", xmlEncoded = false) }
    }

    /**
     * An empty URL still produces an impression with url "", unlike the Error URLs, which are
     * left out.
     */
    fun parseImpression(parser: XmlPullParser): Impression2 {
        // id is read first, while the parser is still on the START_TAG. The URL then gets the same
        // whitespace collapsing as other URLs.
        return try {
            parser.getAttributeValue(null, "id").let { id ->
                Impression2(url = readUrlText(parser, "Impression"), id = id)
            }
        } catch (t: Throwable) { logError("Impression", "parse error, using default, Impression", t); Impression2(url = "", id = null) }
    }
}
