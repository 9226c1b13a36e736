package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager

/**
 * What an app calls: opens one web view over the activity (a URL, an asset HTML file or an HTML
 * string), runs JavaScript in it, moves and sizes it, and closes it. schemeList names the custom
 * schemes reported as SCHEME events; the configuration's schemeCommandList adds
 * "scheme|close|loadUrl|executeJavascript[|argument]" commands run on them.
 */
object GpmWebView {
    @JvmStatic @JvmOverloads
    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) =
        WebViewManager.showUrl(activity, url, configuration, schemeList, callback)

    @JvmStatic @JvmOverloads
    fun showHtmlFile(activity: Activity, filepath: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) =
        WebViewManager.showHtmlFile(activity, filepath, configuration, schemeList, callback)

    @JvmStatic @JvmOverloads
    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) =
        WebViewManager.showHtmlString(activity, htmlString, configuration, schemeList, callback)

    @JvmStatic fun isActive() = WebViewManager.isActive()
    @JvmStatic fun close(activity: Activity) = WebViewManager.close(activity)
    @JvmStatic fun goBack(activity: Activity) = WebViewManager.goBack(activity)
    @JvmStatic fun goForward(activity: Activity) = WebViewManager.goForward(activity)
    @JvmStatic fun canGoBack() = WebViewManager.canGoBack()
    @JvmStatic fun canGoForward() = WebViewManager.canGoForward()
    @JvmStatic fun evaluateJavaScript(activity: Activity, jsString: String) = WebViewManager.evaluateJavaScript(activity, jsString)
    @JvmStatic fun setPosition(activity: Activity, x: Int, y: Int) = WebViewManager.setPosition(activity, x, y)
    @JvmStatic fun setSize(activity: Activity, width: Int, height: Int) = WebViewManager.setSize(activity, width, height)
    @JvmStatic fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) = WebViewManager.setMargins(activity, left, top, right, bottom)
    @JvmStatic fun setOrientation(activity: Activity, orientation: Int) = WebViewManager.setOrientation(activity, orientation)
    @JvmStatic fun getX() = WebViewManager.getX()
    @JvmStatic fun getY() = WebViewManager.getY()
    @JvmStatic fun getWidth() = WebViewManager.getWidth()
    @JvmStatic fun getHeight() = WebViewManager.getHeight()
}
