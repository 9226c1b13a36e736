package app.webview

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import tech.jalvalor.altenia.vast.ShowFullScreenVideo

/** Chrome client of the full-screen video: the player's console messages go to its debug log. */
internal class AdChromeClient(private val videoActivity: ShowFullScreenVideo) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        synchronized(videoActivity) { videoActivity.debugLog += "\nConsole - ${consoleMessage?.message()} " }
        return super.onConsoleMessage(consoleMessage)
    }
}
