/*
 * Error codes of the web view, each carrying its integer value.
 */
package com.caltato.webview

enum class GpmWebViewErrorCode(val value: Int) {
    ALREADY_OPEN(1),
    INVALID_URL(2),
}
