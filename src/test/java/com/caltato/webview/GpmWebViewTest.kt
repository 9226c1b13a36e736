/*
 * Tests GpmWebView showing HTML or a URL in a Robolectric Activity and reporting its lifecycle
 * through one callback. The callback appends each event type and its data to events, and fails the
 * test on any error. Both show and close are followed by idling the main looper before asserting.
 * The tests reach the created WebView by walking the decor view, then drive its WebViewClient
 * directly to simulate navigation.
 */
package com.caltato.webview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GpmWebViewTest {

    private val events = mutableListOf<Pair<GpmWebViewCallbackType, String?>>()
    private val callback = object : GpmWebViewCallback {
        override fun onEvent(callbackType: GpmWebViewCallbackType, data: String?, error: GpmWebViewException?) {
            // Any non-null error fails the test from inside the callback.
            assertNull(error)
            events += callbackType to data
        }
    }

    /**
     * Depth-first search that returns the first WebView found, or null when none is attached; this
     * is how removal after close is checked.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun showsHtmlAndRunsCustomSchemeCommands() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configuration = GpmWebViewConfiguration.Builder()
            .orientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            .schemeCommandList(mutableListOf("game://reward|executeJavascript|onReward()", "game://close|close"))
            .build()
        GpmWebView.showHtmlString(activity, "<html><body>offer</body></html>", configuration, listOf("game://reward", "game://close"), callback)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)
        assertTrue(GpmWebView.isActive())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val webView = findWebView(activity.window.decorView)!!
        assertEquals("<html><body>offer</body></html>", shadowOf(webView).lastLoadDataWithBaseURL.data)

        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "game://reward?amount=5"))
        assertEquals("onReward()", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals(GpmWebViewCallbackType.SCHEME to "game://reward?amount=5", events.last())

        assertTrue(client.shouldOverrideUrlLoading(webView, "game://close"))
        // Closing completes only once the looper runs; after that the orientation is back to
        // unspecified and the WebView is gone.
        ShadowLooper.idleMainLooper()
        assertEquals(GpmWebViewCallbackType.CLOSE to null, events.last())
        assertFalse(GpmWebView.isActive())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertNull(findWebView(activity.window.decorView))
    }

    @Test
    fun showsUrlAndClosesOnRequest() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GpmWebView.showUrl(activity, "http://localhost/notice", callback = callback)
        ShadowLooper.idleMainLooper()

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        val webView = findWebView(activity.window.decorView)!!
        assertEquals("http://localhost/notice", shadowOf(webView).lastLoadedUrl)
        // A URL outside the scheme list returns false, which leaves the WebView to load it.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "http://localhost/next"))

        GpmWebView.close(activity)
        ShadowLooper.idleMainLooper()
        // A plain URL page reports just OPEN and CLOSE.
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null, GpmWebViewCallbackType.CLOSE to null), events)
    }
}
