package mraid

import android.webkit.WebView
import org.json.JSONObject

/**
 * Sends the SDK's MRAID events to the bundled mraid.js of [webView]. Call on the main thread.
 */
class MraidBridge(private val webView: WebView) {

    /**
     * [command] is "name" or "name?key=value&...", e.g. "fireMraidStateChangeEvent?newAdState=DEFAULT";
     * it runs `mraidbridge.name({key: "value", ...})`. A page without mraid.js ignores it.
     */
    fun fireEvent(command: String) {
        val name = command.substringBefore('?')
        val params = JSONObject()
        for (pair in command.substringAfter('?', "").split('&')) {
            if (pair.contains('=')) params.put(pair.substringBefore('='), pair.substringAfter('='))
        }
        webView.evaluateJavascript(
            "window.mraidbridge && mraidbridge.$name && mraidbridge.$name($params);", null
        )
    }
}
