package ui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import tech.jalvalor.altenia.ShowFullScreenStatic

/** Chrome client of the static full-screen ad: the page's console messages go to its info logs. */
internal class ChromeClient(private val activity: ShowFullScreenStatic) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        activity.infoLogs += "\nConsole - ${consoleMessage?.message()} "
        return super.onConsoleMessage(consoleMessage)
    }
}
