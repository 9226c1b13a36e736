package com.caltato.webview

/** Receives the web view's events; [error] is set when the event reports a failure. */
interface GpmWebViewCallback {
    fun onEvent(callbackType: GpmWebViewCallbackType, data: String?, error: GpmWebViewException?)
}
