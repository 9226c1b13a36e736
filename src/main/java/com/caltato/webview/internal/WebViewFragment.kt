/*
 * Hosts the web view in a retained platform Fragment added over the activity's content. init
 * stores the arguments and commits the fragment. onCreateView then builds the WebView, or reuses
 * it after a restart, applies the configuration's orientation, cookie and cache options and its
 * popup layout, and wraps the panel in a FrameLayout. onViewCreated reports OPEN to
 * WebViewManager. The manager's later calls act on the webView and panel fields, which are null
 * before the view exists and after onDestroy, so those calls then do nothing or return 0 or false.
 * onDestroy restores the orientation, destroys the WebView and reports the close.
 */
@file:Suppress("DEPRECATION")

package com.caltato.webview.internal

import android.app.Activity
import android.app.Fragment
import android.content.MutableContextWrapper
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle

/**
 * The web view WebViewManager opens over the activity's content: an optional navigation bar above
 * the WebView. Arguments: "url", or "loadType" with "htmlString"; "configuration" (optional).
 */
internal class WebViewFragment : Fragment() {

    /**
     * Created once and reused when the view is rebuilt after an activity restart, so the page is
     * not loaded again.
     */
    private var webView: WebView? = null
    private var panel: LinearLayout? = null
    /**
     * The orientation in force before this view changed it; null means it has not been changed. It
     * is saved only once, so onDestroy restores the original.
     */
    private var previousOrientation: Int? = null

    fun init(activity: Activity, bundle: Bundle) {
        arguments = bundle
        // Kept over activity restarts (such as an orientation change), so the manager's reference stays valid.
        retainInstance = true
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state.
        activity.fragmentManager.beginTransaction().add(android.R.id.content, this).commitAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments
        // With no configuration argument, the Builder's defaults apply.
        val config = args.getSerializable("configuration") as? GpmWebViewConfiguration
            ?: GpmWebViewConfiguration.Builder().build()
        // The configuration's orientation applies while the view is open; unspecified (the Builder's default) leaves it as it is.
        if (config.orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && previousOrientation == null) {
            previousOrientation = activity.requestedOrientation
            activity.requestedOrientation = config.orientation
        }
        // Cookies are cleared only when the WebView is first created, not when it is reused.
        if (config.isClearCookie && webView == null) CookieManager.getInstance().removeAllCookies(null)

        // The MutableContextWrapper lets the reused WebView be rebound to the current activity a
        // few lines below.
        val web = webView ?: WebView(MutableContextWrapper(activity)).apply {
            settings.javaScriptEnabled = true
            settings.setSupportMultipleWindows(config.supportMultipleWindows)
            config.userAgentString?.let { settings.userAgentString = it }
            setBackgroundColor(config.backgroundColor)
            if (config.isClearCache) clearCache(true)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Registered custom schemes are consumed by the manager, and returning true
                    // stops the WebView from loading them.
                    if (WebViewManager.shouldHandleCustomSchemeForEvent(url)) return true
                    // Other schemes (market:, tel:, intent links) go to the app that handles them.
                    if (!URLUtil.isNetworkUrl(url) && !URLUtil.isAssetUrl(url)) {
                        WebViewManager.openWebBrowser(activity, url)
                        return true
                    }
                    // Network and asset URLs are loaded by the WebView itself.
                    return false
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // The configured script is injected after every page load, before PAGE_LOAD is
                    // raised.
                    config.addJavascript?.let { view.evaluateJavascript(it, null) }
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_LOAD, url, null)
                }
            }
            // The HTML string is loaded with no base URL; a missing string or URL loads an empty
            // value.
            if (args.getString("loadType") == WebViewLoadType.HTML_STRING.value) {
                loadDataWithBaseURL(null, args.getString("htmlString") ?: "", "text/html", "UTF-8", null)
            } else {
                loadUrl(args.getString("url") ?: "")
            }
        }
        // The reused WebView is rebound to the new activity and detached from its old layout,
        // because adding a view that still has a parent throws IllegalStateException.
        webView = web
        (web.context as? MutableContextWrapper)?.baseContext = activity
        (web.parent as? ViewGroup)?.removeView(web)

        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        if (config.isNavigationBarVisible) content.addView(navigationBar(config))
        // A height of 0 with weight 1 makes the WebView take all the height the navigation bar
        // leaves.
        content.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // In FULLSCREEN style the panel stays MATCH_PARENT, and any size, margins or position in
        // the configuration are ignored.
        if (config.style == GpmWebViewStyle.POPUP) {
            if (config.hasSize) {
                params.width = config.sizeWidth
                params.height = config.sizeHeight
            }
            if (config.hasMargins) params.setMargins(config.marginsLeft, config.marginsTop, config.marginsRight, config.marginsBottom)
            if (config.hasPosition) {
                content.x = config.positionX.toFloat()
                content.y = config.positionY.toFloat()
            }
        }
        content.layoutParams = params
        panel = content
        // The panel's FrameLayout.LayoutParams take effect only inside a FrameLayout, and
        // setMargins later relies on them being margin params.
        return FrameLayout(activity).apply { addView(content) }
    }

    /**
     * The title's weight of 1 gives it the width left over, so the buttons keep their natural
     * size.
     */
    private fun navigationBar(config: GpmWebViewConfiguration): View {
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(config.navigationBarColor)
        }
        if (config.isBackButtonVisible) {
            bar.addView(Button(activity).apply {
                text = "<"
                // With no page to go back to, back closes the view.
                setOnClickListener { if (canGoBack()) goBack() else closeFragment() }
            })
        }
        if (config.isForwardButtonVisible) {
            bar.addView(Button(activity).apply {
                text = ">"
                setOnClickListener { goForward() }
            })
        }
        bar.addView(TextView(activity).apply { text = config.title ?: "" }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (config.isCloseButtonVisible) {
            bar.addView(Button(activity).apply {
                text = "X"
                setOnClickListener { closeFragment() }
            })
        }
        return bar
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // OPEN is raised only on first creation, not when the view is rebuilt from saved state.
        if (savedInstanceState == null) WebViewManager.raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
    }

    /**
     * Because the instance is retained, this runs when the fragment is removed, not on a
     * configuration change.
     */
    override fun onDestroy() {
        super.onDestroy()
        previousOrientation?.let { activity?.requestedOrientation = it }
        webView?.destroy()
        webView = null
        panel = null
        WebViewManager.closeProcess(null)
    }

    fun isActive() = isAdded && !isRemoving

    /**
     * Removal leads to onDestroy, which does the cleanup and notifies the manager.
     */
    fun closeFragment() {
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    fun loadUrl(url: String) {
        webView?.loadUrl(url)
    }

    fun goBack() {
        webView?.goBack()
    }

    fun goForward() {
        webView?.goForward()
    }

    fun canGoBack() = webView?.canGoBack() == true
    fun canGoForward() = webView?.canGoForward() == true

    fun evaluateJavaScript(jsString: String) {
        webView?.evaluateJavascript(jsString, null)
    }

    fun setPosition(x: Int, y: Int) {
        panel?.x = x.toFloat()
        panel?.y = y.toFloat()
    }

    fun setSize(width: Int, height: Int) {
        val view = panel ?: return
        // Reassigning layoutParams makes the view lay out again; changing the fields alone would
        // not.
        view.layoutParams = view.layoutParams.apply {
            this.width = width
            this.height = height
        }
    }

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        val view = panel ?: return
        // The cast holds because onCreateView gave the panel FrameLayout.LayoutParams.
        view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(left, top, right, bottom) }
    }

    fun setOrientation(orientation: Int) {
        // The original orientation is saved only the first time, so onDestroy restores the
        // orientation from before the view opened.
        if (previousOrientation == null) previousOrientation = activity.requestedOrientation
        activity.requestedOrientation = orientation
    }

    /**
     * Each getter returns 0 when there is no panel; width and height are also 0 until the first
     * layout.
     */
    fun getX() = panel?.x?.toInt() ?: 0
    fun getY() = panel?.y?.toInt() ?: 0
    fun getWidth() = panel?.width ?: 0
    fun getHeight() = panel?.height ?: 0
}
