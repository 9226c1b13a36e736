/*
 * Checks VastResolver.parseAdm on a VAST 4.1 inline document, and on a wrapper whose VASTAdTagURI
 * points back at that document. A test server serves the documents and records the requests it
 * receives. startServer must run before either document template is built, because both templates
 * interpolate base, and the inline copy on disk embeds it too. The inline test reads fields
 * straight from the parsed model. The wrapper tests check that the fetched chain is merged with
 * wrapper data first, and that a failed fetch fires the wrapper's error URL. The last test maps
 * each kind of broken input to the issue type the resolver reports.
 */
package app.vast

import ads.util.TrackingHelper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParserException
import tech.jalvalor.altenia.backend.StandInBidServer
import tech.jalvalor.altenia.vast4.RequestContext

@RunWith(RobolectricTestRunner::class)
class VastResolverTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own temporary
     * directory and its own server over it.
     */
    private val dataDir = Files.createTempDirectory("vast").toFile()
    private val server = StandInBidServer(dataDir)
    /**
     * Set by startServer; reading it earlier, for example from inlineVast in a field initialiser,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var base: String

    /** The stand-in bid server serves the inline document as /vast/inline.xml. */
    @Before
    fun startServer() {
        base = server.start()
        // Written only after base is known, because the document's URLs embed it; the wrapper
        // tests fetch this file back through the server.
        File(dataDir, "inline.xml").writeText(inlineVast())
    }

    @After
    fun stopServer() = server.stop()

    /**
     * True when any recorded request has exactly this path and a query the predicate accepts; the
     * default predicate accepts every query, null included.
     */
    private fun requested(path: String, query: (String?) -> Boolean = { true }) =
        server.requests.any { it.path == path && query(it.query) }

    /**
     * One Ad with three creatives: c1 is linear with two media files and an icon, c2 is a
     * companion and c3 is non-linear. The error URL keeps its [ERRORCODE] macro unexpanded so the
     * macro step can be checked separately.
     */
    private fun inlineVast() = """
        <VAST version="4.1">
          <Ad id="inline-1">
            <InLine>
              <AdSystem version="1.0">Test</AdSystem>
              <AdTitle>Inline ad</AdTitle>
              <Impression id="i1"><![CDATA[$base/inline-impression]]></Impression>
              <Error><![CDATA[$base/inline-error?code=[ERRORCODE]]]></Error>
              <Creatives>
                <Creative id="c1">
                  <Linear skipoffset="00:00:05">
                    <Duration>00:00:15</Duration>
                    <TrackingEvents>
                      <Tracking event="start"><![CDATA[$base/inline-start]]></Tracking>
                      <Tracking event="firstQuartile"><![CDATA[$base/inline-q1]]></Tracking>
                    </TrackingEvents>
                    <VideoClicks><ClickThrough><![CDATA[https://advertiser.example/landing]]></ClickThrough></VideoClicks>
                    <MediaFiles>
                      <MediaFile delivery="progressive" type="video/webm" width="640" height="360"><![CDATA[$base/video.webm]]></MediaFile>
                      <MediaFile delivery="streaming" type="video/mp4" width="1280" height="720" bitrate="1500"><![CDATA[$base/video.mp4]]></MediaFile>
                    </MediaFiles>
                    <Icons><Icon program="AdChoices" width="20" height="20"><StaticResource creativeType="image/png"><![CDATA[$base/icon.png]]></StaticResource></Icon></Icons>
                  </Linear>
                </Creative>
                <Creative id="c2">
                  <CompanionAds><Companion width="300" height="250" renderingMode="end-card"><StaticResource creativeType="image/png"><![CDATA[$base/end.png]]></StaticResource></Companion></CompanionAds>
                </Creative>
                <Creative id="c3">
                  <NonLinearAds><NonLinear width="320" height="50"><IFrameResource><![CDATA[$base/overlay.html]]></IFrameResource></NonLinear></NonLinearAds>
                </Creative>
              </Creatives>
            </InLine>
          </Ad>
        </VAST>
    """.trimIndent()

    /**
     * The wrapper has no media of its own, so an ad results only once tagUri is fetched; its error
     * URL carries both [ERRORCODE] and [CLICKPOS], so one request shows both expansions.
     */
    private fun wrapperVast(tagUri: String) = """
        <VAST version="4.1">
          <Ad id="wrapper-1">
            <Wrapper>
              <AdSystem>Wrapper</AdSystem>
              <VASTAdTagURI><![CDATA[$tagUri]]></VASTAdTagURI>
              <Impression><![CDATA[$base/wrapper-impression]]></Impression>
              <Error><![CDATA[$base/wrapper-error?code=[ERRORCODE]&pos=[CLICKPOS]]]></Error>
              <Creatives>
                <Creative>
                  <Linear>
                    <TrackingEvents>
                      <Tracking event="start"><![CDATA[$base/wrapper-start]]></Tracking>
                    </TrackingEvents>
                  </Linear>
                </Creative>
              </Creatives>
            </Wrapper>
          </Ad>
        </VAST>
    """.trimIndent()

    @Test
    fun inlineDocumentParsesIntoTheModel() {
        val result = VastResolver().parseAdm(inlineVast())

        assertEquals(1, result.ads.size)
        val ad = result.ads[0]
        val linear = ad.inline.creatives[0].linear!!
        assertEquals("00:00:15", linear.duration)
        assertEquals("00:00:05", linear.skipOffset)
        // single fails unless exactly one file is video/mp4; that file is the streaming one
        // carrying width and bitrate.
        val mp4 = linear.mediaFiles.mediaFiles.single { it.type == "video/mp4" }
        assertEquals("$base/video.mp4", mp4.url)
        assertEquals(DeliveryType.STREAMING, mp4.delivery)
        assertEquals(1280, mp4.width)
        assertEquals(1500, mp4.bitrate)
        assertEquals(listOf("$base/inline-start"), linear.trackingEvents.filter { it.event == EventType.START }.map { it.url })
        assertEquals(listOf("$base/inline-impression"), ad.collectedImpressions.map { it.url })
        // The model stores error URLs raw; macros are filled in only when MacroUtils is applied.
        assertEquals(listOf("$base/inline-error?code=[ERRORCODE]"), ad.collectedErrorUrls)
        assertEquals("https://advertiser.example/landing", ad.clickThroughUrl())
        // Worked case: RequestContext(errorCode = 405) yields macro values in which [ERRORCODE]
        // maps to 405, so code=[ERRORCODE] becomes code=405.
        assertEquals("error code macro", "$base/inline-error?code=405",
            MacroUtils.replaceMacros(ad.collectedErrorUrls[0], MacroUtils.buildMacroValues(RequestContext(errorCode = 405))))
        assertEquals(listOf("c2"), ad.companionsWithResource.map { it.id })
        // The icon element has no id, so the expected c1 is the id of the creative that holds it;
        // c3's non-linear appears in neither list.
        assertEquals(listOf("c1"), ad.iconsWithResource.map { it.id })
    }

    @Test
    fun wrapperChainIsFetchedAndMerged() {
        // The [CACHEBUSTING] macro in the tag URI must be expanded before the fetch; the request
        // check below expects eight digits in its place.
        val result = VastResolver().parseAdm(wrapperVast("$base/vast/inline.xml?cb=[CACHEBUSTING]"))

        // The errors list serves as the failure message, so a broken chain shows why no ad came
        // back.
        assertEquals(result.errors.toString(), 1, result.ads.size)
        val ad = result.ads[0]
        // The merged ad carries the inline ad's id, not wrapper-1.
        assertEquals("inline-1", ad.vastAd.id)
        assertTrue(requested("/vast/inline.xml") { Regex("cb=\\d{8}").matches(it ?: "") })
        // Impressions keep chain order: the wrapper's come before the inline ad's, and the error
        // URLs below follow the same order.
        assertEquals(listOf("$base/wrapper-impression", "$base/inline-impression"), ad.collectedImpressions.map { it.url })
        // Wrapper tracking events are kept apart from the inline linear's own trackers.
        assertEquals(listOf("$base/wrapper-start"), ad.wrapperLinearTrackingEvents.map { it.url })
        assertEquals(
            listOf("$base/wrapper-error?code=[ERRORCODE]&pos=[CLICKPOS]", "$base/inline-error?code=[ERRORCODE]"),
            ad.collectedErrorUrls,
        )
        // Media files keep document order, so index 1 is the mp4 declared second.
        assertEquals("$base/video.mp4", ad.inline.creatives[0].linear!!.mediaFiles.mediaFiles[1].url)
    }

    @Test
    fun progressOffsetsAreInMilliseconds() {
        // A time offset converts directly: 00:00:05 is 5000 ms, whatever the 15000 ms duration.
        assertEquals(5_000, TrackingHelper.parseOffsetMillis(15_000, "00:00:05"))
        // A percentage scales the duration: 50% of 15000 ms is 7500 ms.
        assertEquals(7_500, TrackingHelper.parseOffsetMillis(15_000, "50%"))
    }

    @Test
    fun failedWrapperFiresItsErrorUrlWithTheCode() {
        // missing.xml is never written to dataDir, and the assertions below expect the fetch to
        // fail with HTTP 404.
        val result = VastResolver().parseAdm(wrapperVast("$base/vast/missing.xml"))

        assertTrue(result.ads.isEmpty())
        assertTrue(result.errors.toString(), result.errors.any { it is NetworkError && it.httpCode == 404 })
        // The error URL is requested asynchronously, so this polls for up to 10 seconds in 20 ms
        // steps; the assertion after the loop still decides the result, with the request list as
        // its message.
        val deadline = System.currentTimeMillis() + 10_000
        while (!requested("/wrapper-error") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Both macros are expanded in one request: [ERRORCODE] becomes 301 and [CLICKPOS] becomes
        // -1.
        assertTrue(server.requests.toString(), requested("/wrapper-error") { it == "code=301&pos=-1" })
    }

    @Test
    fun brokenInputGivesTheIssueTheCodeNames() {
        // Every broken input must yield no ads; the helper returns only the reported issues.
        fun issues(adm: String) = VastResolver().parseAdm(adm).also { assertTrue(it.ads.isEmpty()) }.errors

        // Whitespace-only input counts as empty, and the issue names the field adm.
        assertEquals(listOf(EmptyInput("adm")), issues("  "))
        assertTrue(issues("not xml").single() is MalformedXml)
        // A well-formed document whose root is not VAST reports the missing tag; the trailing
        // space in the second value is part of the expected result.
        assertEquals(listOf(MissingFieldResult("adm", "<VAST> ", "Tag missing")), issues("<html></html>"))
        assertEquals(listOf(EmptyVastResponse("adm")), issues("<VAST version=\"4.1\"></VAST>"))
        // An Ad with neither InLine nor Wrapper is reported by its id.
        assertEquals(listOf(InvalidAd("e")), issues("<VAST version=\"4.1\"><Ad id=\"e\"></Ad></VAST>"))
        // A truncated document ends the parse (it once looped forever at the end of the input).
        val truncated = CompletableFuture.supplyAsync { issues("<VAST version=\"4.1\"><Ad id=\"t\"><InLine><AdTitle>t</AdTitle>") }
            .get(30, TimeUnit.SECONDS)
        // The parse runs off the test thread with a 30 second get, so a hang ends in
        // TimeoutException instead of stalling the suite; the last issue must wrap the pull
        // parser's XmlPullParserException.
        assertTrue(truncated.toString(), (truncated.last() as UnexpectedParseError).cause is XmlPullParserException)
    }
}
