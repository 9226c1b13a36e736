package tech.jalvalor.altenia

import ads.util.TrackingHelper
import android.content.Context
import androidx.annotation.Keep
import app.bidding.DeviceInfoCollector
import com.iab.omid.library.crackletech.Omid
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import tech.jalvalor.altenia.core.domain.manager.ThreadManager

/**
 * The AlteNia RTB SDK's entry point. The ads refuse to load until [init] has finished.
 *
 * Bid requests, tracking pings and error logs go through the SDK's ApiClient, so the system
 * property `crackle.api.baseUrl` sends them all to another server (a local one in tests).
 */
@Keep
object AlteNia {

    /** True once [init] has collected the device data; the ads check it before every load. */
    @JvmField
    val isInitialized = AtomicBoolean(false)

    /** The same flag as [isInitialized], under the name the banner reads. */
    val initialized: AtomicBoolean
        get() = isInitialized

    /**
     * 1 for a child-directed app. It is sent as Regulation.cop and as "coppa" in the VAST
     * [REGULATIONS] macro (TrackingHelper.viewCounterAlt is the same counter); set it before [init].
     */
    @JvmField
    val coppa: AtomicInteger = TrackingHelper.viewCounterAlt

    /** Sent as the flag of every bid request. */
    @JvmField
    val bidRequestFlag = AtomicBoolean(false)

    /**
     * Activates OM measurement and reads the app and consent data, then on background threads
     * collects the device data, restores the saved server settings and clears and rewarms the
     * asset cache. [callback] runs on the main thread once that is done (at once when the SDK is
     * already initialized).
     */
    fun init(context: Context, callback: Runnable) {
        if (isInitialized.get()) {
            ThreadManager.runOnMainThread(callback)
            return
        }
        val appContext = context.applicationContext ?: context
        Omid.activate(appContext)
        DeviceInfoCollector.init(appContext) {
            ThreadManager.sdkIOScope.launch {
                TrackingHelper.clearAssetCache(appContext)
                isInitialized.set(true)
                ThreadManager.runOnMainThread(callback)
            }
        }
    }
}
