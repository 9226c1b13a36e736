package com.caltato.webview.internal

/** What the "loadType" argument of the web view names; without one the "url" argument is loaded. */
internal enum class WebViewLoadType(val value: String) {
    HTML_STRING("htmlString"),
}
