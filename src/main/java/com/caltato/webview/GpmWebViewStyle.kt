package com.caltato.webview

enum class GpmWebViewStyle {
    /** The view fills the screen. */
    FULLSCREEN,
    /** The view takes the configuration's position, size and margins. */
    POPUP,
}
