package tech.jalvalor.core_sdk

import ad.cache.AdCache
import ad.cache.AdViewLifecycleCallbacks
import ad.cache.BackgroundLaunchAction
import ad.cache.ErrorReporter
import ad.cache.NetworkMonitor
import ad.cache.SdkInitializer
import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import kotlinx.coroutines.launch
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK's entry point. [initialize] starts the SDK once (ad/cache/SdkInitializer); each callback
 * runs on the main thread when that start has finished (the ad-unit map is in, saved or fetched,
 * and the networks it lists are registered and their inits started), or at once if it already has.
 */
@Keep
object CrackleSdk {
    private val started = AtomicBoolean(false)
    private val callbacks = ArrayList<Runnable>()
    private var finished = false

    fun initialize(context: Context, callback: Runnable) {
        val runNow = synchronized(callbacks) {
            if (!finished) callbacks.add(callback)
            finished
        }
        if (runNow) ThreadManager.runOnMainThread(callback)
        if (!started.compareAndSet(false, true)) return
        val appContext = context.applicationContext ?: context
        // Banner auto-refresh pauses and resumes with the app's activities.
        (appContext as? Application)?.registerActivityLifecycleCallbacks(AdViewLifecycleCallbacks())
        AdCache.scope.launch {
            SdkInitializer.run(appContext)
            // Without a saved map (a first start), the first fetch finishes the start (initializeAdUnits).
            if (AdCache.config.q != 0L) finish()
        }
    }

    private fun finish() {
        val waiting = synchronized(callbacks) {
            finished = true
            callbacks.toList().also { callbacks.clear() }
        }
        waiting.forEach { ThreadManager.runOnMainThread(it) }
    }

    /**
     * Called by SdkInitializer once the saved state is read: keeps the package name for the error
     * reports, registers the adapters of the networks the config lists, and starts the in-house
     * config fetch (a forced one) once the network is up.
     */
    fun initialize(context: Context) {
        AdCache.packageName.set(context.packageName)
        prepare()
        NetworkMonitor(context, BackgroundLaunchAction(context, true, false))
    }

    /**
     * Registers in AdCache.adsByKey, under its id, the adapter of each network the config lists
     * (config.d) that the app bundles: the singleton of class tech.jalvalor.s<id>.ZZS<id>. An
     * adapter that does not fit the network SDK's version in the app is reported and left out.
     */
    fun prepare() {
        AdCache.config.d.items.filterNot { AdCache.adsByKey.containsKey(it) }.forEach { id ->
            val ssp = try {
                // The Ad Manager variants "20" and "23" sit beside ZZS3 in package s3.
                val pkg = if (id == "20" || id == "23") "3" else id
                val companion = Class.forName("tech.jalvalor.s$pkg.ZZS$id").getField("Companion").get(null)
                companion.javaClass.getMethod("getInstance").invoke(companion) as SSP
            } catch (t: Throwable) {
                // the app does not bundle this network
                return@forEach
            }
            if (ssp.isCompatibleWithPublisher) {
                AdCache.adsByKey[id] = ssp
            } else {
                ErrorReporter.reportError(
                    "ssp=$id&sdkVersion=${ssp.sdkVersion}&adapterVersion=${ssp.adapterVersion}",
                    "SSP_NOT_ADDED_DUE_TO_VERSION_MISMATCH"
                )
            }
        }
    }

    /**
     * Starts the networks a newly fetched config lists for the first time ([sspIds], from config.d;
     * FetchAndCacheAdsJob), as SdkInitializer starts the ones listed at start.
     */
    fun initializeAdUnits(context: Context, sspIds: List<String>) {
        SdkInitializer.initNetworks(context, sspIds)
        finish()
    }
}
