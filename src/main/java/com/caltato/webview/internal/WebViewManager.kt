/*
 * Manages a single web view session that can be reached from anywhere in the process. The showUrl,
 * showHtmlFile and showHtmlString methods check their input and pack it into a Bundle. showWebView
 * then refuses to open a second session; otherwise it stores the callback and scheme lists and
 * creates a weakly held WebViewFragment. While a session is open, shouldHandleCustomSchemeForEvent
 * reports a matching URL to the callback and runs any commands tied to that scheme. closeProcess
 * sends CLOSE and clears all stored state, after which a new session can open.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import java.lang.ref.WeakReference

internal object WebViewManager {

    private const val TAG = "WebViewManager"

    /**
     * Held weakly, so once the fragment is collected, getWebViewFragment returns null and
     * showWebView treats the session as closed even if closeProcess never ran.
     */
    private var webFragment: WeakReference<WebViewFragment>? = null

    /**
     * Set by showWebView and cleared by closeProcess. Every event reaches the caller through this
     * field, and while it is null, events are dropped silently.
     */
    private var eventCallback: GpmWebViewCallback? = null

    /**
     * Each entry is matched case-insensitively as a substring anywhere in a URL, not only as a
     * prefix.
     */
    private var savedSchemeList: List<String>? = null
    private var savedSchemeCommandList: List<String>? = null

    private fun getWebViewFragment()= webFragment?.get()

    // Each command entry has the form "scheme|command[|argument]".
    private fun customSchemePostCommand(scheme:String) {
        // Every entry whose first field equals the scheme, ignoring case, runs in list order.
        // Entries with fewer than two fields, or with an unknown command name, are skipped. split
        // cuts at every bar, so "myapp|executeJavascript|a|b" runs only "a".
        savedSchemeCommandList?.forEach {
            val schemeCommand = it.split("|")
            if(schemeCommand.size >= 2 && scheme.equals(schemeCommand[0], ignoreCase = true)) {
                when(schemeCommand[1]) {
                    "close" -> {
                        // If the fragment is no longer attached to an activity, the close command
                        // does nothing.
                        getWebViewFragment()?.activity?.apply {
                            close(this)
                        }
                    }
                    "loadUrl" -> {
                        if(schemeCommand.size > 2) {
                            getWebViewFragment()?.loadUrl(schemeCommand[2])
                        }
                    }
                    "executeJavascript" -> {
                        if(schemeCommand.size > 2) {
                            getWebViewFragment()?.activity?.apply{
                                evaluateJavaScript(this, schemeCommand[2])
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null argument keeps the previously saved list instead of clearing it; only closeProcess
     * resets both lists.
     */
    private fun setSchemeEvent(schemeList : List<String>?, schemeCommandList: List<String>?) {
        schemeList?.apply {
            savedSchemeList = this.toMutableList()
            savedSchemeList?.forEach {
                Logger.d(TAG, "scheme add : $it")
            }
        }
        schemeCommandList?.apply {
            savedSchemeCommandList = this.toMutableList()
            savedSchemeCommandList?.forEach {
                Logger.d(TAG, "schemeCommand add : $it")
            }
        }
    }

    fun raiseCallback(eventType : GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) {
        eventCallback?.onEvent(eventType, data, exception)
    }

    /**
     * CLOSE is sent before eventCallback is cleared, so the caller still receives it. Clearing
     * webFragment is what lets showWebView accept the next open.
     */
    fun closeProcess(error : GpmWebViewException?) {
        Logger.d(TAG, "closeProcess : $error")
        eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, error)
        savedSchemeList = null
        savedSchemeCommandList = null
        eventCallback = null
        webFragment = null
    }

    /**
     * If starting the activity throws, for example when no app handles the URI, the exception is
     * only logged and the callback is never told.
     */
    fun openWebBrowser(activity: Activity, url:String) {
        try {
            val intent : Intent
            val uri = Uri.parse(url)
            if(uri != null) {
                intent = Intent(Intent.ACTION_VIEW, uri)
                Logger.d(TAG, "openWebBrowser : $url")
                activity.startActivity(intent)
            } else {
                Logger.w(TAG, "scheme Syntax exception : $url")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : ${e.message}")
        }
    }

    fun shouldHandleCustomSchemeForEvent(url : String): Boolean {
        Logger.d(TAG, "shouldHandleCustomScheme : $url")
        savedSchemeList?.forEach {
            if(url.lowercase().contains(it.lowercase())) {
                eventCallback?.onEvent(GpmWebViewCallbackType.SCHEME, url, null)
                customSchemePostCommand(it)
                return true
            }
        }
        return false;
    }

    /**
     * When a fragment is still reachable, only the new callback receives ALREADY_OPEN, and the
     * open session's callback and lists stay unchanged. The callback and scheme lists are stored
     * before the fragment is created, so they are already in place when init runs.
     */
    private fun showWebView(activity: Activity, bundle: Bundle, schemeList: List<String>? = null, schemeCommandList: List<String>? = null, callback: GpmWebViewCallback? = null) {
        if(getWebViewFragment() != null) {
            Logger.w(TAG, "WebView already open.")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.ALREADY_OPEN,
                    "WebView already open."
                )
            )
            return
        }
        eventCallback = callback
        // Scheme 이벤트 처리
        setSchemeEvent(schemeList, schemeCommandList)
        // WebView 생성
        webFragment = WeakReference(WebViewFragment())
        // WebView Configuration 설정
        webFragment?.get()?.init(activity, bundle)
    }

    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) {
        if (URLUtil.isNetworkUrl(url)) {
            val urlUri = Uri.parse(url)
            if (urlUri.host.isNullOrEmpty()) {
                Logger.w(TAG, "URL host is empty. (${url})")
                callback?.onEvent(GpmWebViewCallbackType.OPEN, null,
                    GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL.")
                )
                return
            }
            var bundle = Bundle()
            bundle.putString("url", url)
            configuration?.apply {
                bundle.putSerializable("configuration", this)
            }
            // The scheme list comes from the argument but the command list comes from
            // configuration, so when configuration is null, matches are reported but no commands
            // run.
            showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
        } else {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  (${url})")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL.")
            )
            return
        }
    }

    fun showHtmlFile(activity: Activity, filepath: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) {
        if (URLUtil.isAssetUrl(filepath)) {
            var bundle = Bundle()
            bundle.putString("url", filepath)
            configuration?.apply {
                bundle.putSerializable("configuration", this)
            }
            showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
        } else {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  (${filepath})")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid file path.")
            )
            return
        }
    }

    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) {
        // Only a zero-length string is rejected; a string of only spaces passes. Only this path
        // sets "loadType", while the URL and asset bundles carry none.
        if (htmlString.count() != 0) {
            var bundle = Bundle()
            bundle.putString("htmlString", htmlString)
            bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)
            configuration?.apply {
                bundle.putSerializable("configuration", this)
            }
            showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
        } else {
            Logger.w(TAG, "Invalid HTML string.")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid HTML string.")
            )
            return
        }
    }

    fun isActive(): Boolean {
        // Also returns false when no session exists or the fragment has been collected.
        return getWebViewFragment()?.isActive() == true
    }

    fun close(activity: Activity) {
        // Unlike the movement and layout methods below, this calls closeFragment on the caller's
        // thread instead of posting it to the UI thread.
        getWebViewFragment()?.apply {
            closeFragment()
        }
    }

    fun goBack(activity: Activity) {
        activity.runOnUiThread { getWebViewFragment()?.goBack() }
    }
    fun goForward(activity: Activity) {
        activity.runOnUiThread { getWebViewFragment()?.goForward() }
    }
    /**
     * These queries run on the caller's thread and return false when there is no fragment.
     */
    fun canGoBack() = getWebViewFragment()?.canGoBack() == true
    fun canGoForward() = getWebViewFragment()?.canGoForward() == true

    fun evaluateJavaScript(activity: Activity, jsString: String) {
        activity.runOnUiThread { getWebViewFragment()?.evaluateJavaScript(jsString) }
    }

    fun setPosition(activity: Activity, x: Int, y: Int) {
        activity.runOnUiThread { getWebViewFragment()?.setPosition(x, y) }
    }

    fun setSize(activity: Activity, width: Int, height: Int) {
        activity.runOnUiThread { getWebViewFragment()?.setSize(width, height) }
    }

    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) {
        activity.runOnUiThread { getWebViewFragment()?.setMargins(left, top, right, bottom) }
    }

    fun setOrientation(activity: Activity, orientation: Int) {
        // This early check only logs a warning; the fragment is looked up again inside the posted
        // block because it may be gone by the time that block runs.
        getWebViewFragment() ?: run {
            Logger.w(TAG, "WebView instance is null.")
            return
        }

        activity.runOnUiThread { getWebViewFragment()?.setOrientation(orientation) }
    }

    /**
     * Each getter returns 0 when there is no fragment, which looks the same as a real position or
     * size of 0.
     */
    fun getX() = getWebViewFragment()?.getX() ?: 0
    fun getY() = getWebViewFragment()?.getY() ?: 0
    fun getWidth() = getWebViewFragment()?.getWidth() ?: 0
    fun getHeight() = getWebViewFragment()?.getHeight() ?: 0
}
