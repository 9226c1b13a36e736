/*
 * Holds one full-screen ad: it wraps the markup in an HTML page at construction and, on show,
 * launches the full-screen activity with that page and its settings. The activity reports back
 * through a static callback that wraps this holder. That wrapper reads the public flags here so
 * some events go out only once. callback is read as each event arrives, so it must be set before
 * the activity reports.
 */
package ads.bidding

import android.app.Activity
import android.content.Context
import android.content.Intent
import callbacks.AdCallback
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.altenia.ShowFullScreenStatic
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import app.webview.DefaultValues

class FullScreenAdHolder(context: Context, adm: String, configParams: String, showIcon: Boolean) {
    private var markup: String = ""
    /**
     * Starts as the default rendering params and is replaced by the constructor argument in init.
     */
    private var configParams = DefaultValues.defaultRenderingParams
    val loaded = AtomicBoolean(false)
    val viewabilityReported = AtomicBoolean(false)
    val finished = AtomicBoolean(false)
    var callback: AdCallback? = null
    private val iconDisplay = showIcon

    init {
        try {
            this.configParams = configParams
            // The markup goes inside the endCardImg div, between scripts loaded from the app's
            // assets. If building the string throws, markup stays empty.
            markup = """
                <!DOCTYPE html><html lang="en"><head><script src ="file:///android_asset/omsdk-v1_5_2.js"></script><script src="file:///android_asset/mraid.js"></script><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover"><title>VAST Ad</title><style>html,body{margin:0;padding:0;width:100vw;height:100vh;background-color:black;}#actContainer{background-color:black;color:transparent;object-fit:cover;overflow:hidden;}#skipAdButton{position:fixed;z-index:2000;top:0;right:0;padding-right:2px;cursor:pointer;color:#ff9933;font-size:12px;border-radius:10%;text-align:center;padding-right:2px;padding-top:2px;}</style></head><body><div id="actContainer" ><span id="skipAdButton" class="control"></span><div id="endCardImg" > $adm </div></div></body><script src="file:///android_asset/script_static_fs.js"></script></html>
            """.trimIndent()
        }catch (e:Throwable){}
    }

    fun show(activity: Activity) {
        ThreadManager.runOnMainThread {
            startFullScreen(
                activity, this
            )
        }
    }

    private fun startFullScreen(
        activity: Activity,
        holder: FullScreenAdHolder
    ) {
        try {
            val intent = Intent(activity, ShowFullScreenStatic::class.java)
            intent.putExtra("ad_markup", holder.markup)
            intent.putExtra(
                "ORIENTATION",
                activity.baseContext.resources.configuration.orientation
            )
            intent.putExtra("config_params", holder.configParams)
            intent.putExtra("icon_display", holder.iconDisplay)
            // The static callback is replaced on every launch, so only the most recently shown
            // holder receives the activity's events.
            ShowFullScreenStatic.callback = FullScreenCallbackProxy(holder)
            activity.startActivity(intent)
        }catch (e:Throwable){}
    }
}
