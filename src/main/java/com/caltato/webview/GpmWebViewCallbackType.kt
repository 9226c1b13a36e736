package com.caltato.webview

enum class GpmWebViewCallbackType {
    /** The view opened, or (with an error) could not open. */
    OPEN,
    /** The view closed. */
    CLOSE,
    /** A page finished loading; data is its URL. */
    PAGE_LOAD,
    /** A registered custom scheme was opened; data is the URL. */
    SCHEME,
}
