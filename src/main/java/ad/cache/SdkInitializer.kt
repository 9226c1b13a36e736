package ad.cache

import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.CrackleSdk

class SdkInitializer {
    companion object {
        /**
         * The previous handler always runs after any reporting, so the original crash handling
         * still takes place.
         */
        fun handleUncaughtException(
            defaultHandler: Thread.UncaughtExceptionHandler?,
            thread: Thread,
            throwable: Throwable
        ) {
            // Only crashes coming from the SDK itself are reported
            if (throwable.stackTraceToString().contains("tech.jalvalor")) {
                if (AdCache.config.f) {
                    ErrorReporter.reportError(
                        "thread=${thread}&throwable=${throwable.stackTraceToString()}",
                        if (throwable is OutOfMemoryError) "OUT_OF_MEMORY_ERROR" else "UncaughtExceptionHandler_EXCEPTION"
                    )
                    try {
                        // Waits a second so the report can be sent before control passes to the
                        // previous handler. An interrupt during the wait is ignored.
                        Thread.sleep(1000)
                    } catch (e: Throwable) {
                    }
                }
            }
            // If no handler was installed before, the throwable goes no further than this point.
            defaultHandler?.uncaughtException(thread, throwable)
        }

        suspend fun run(context: Context) {
            // Each stage has its own catch, so a failure in one stage still lets the later stages
            // run. The outer catch reports anything else.
            try {
                val configFetcher = ConfigFetcher2(context)

                // One failing read skips the rest of this block, and those holders keep their
                // earlier values.
                try {
                    AdCache.defaultTag.set(
                        configFetcher.fetchCountryCode(context)
                    )

                    AdCache.config =
                        configFetcher.getAdUnits()

                    AdCache.timing =
                        configFetcher.getServerInfo()

                    AdCache.limits =
                        configFetcher.getUserInfo()

                    processEmptyAdQueue(
                        configFetcher.getInAppBid()
                    )

                    FrequencyCapManager.cacheData =
                        configFetcher.getFreqCap()

                    AdStatsTracker.statsData =
                        configFetcher.getSdkData()

                    AdStatsTracker.inHouseStats =
                        configFetcher.getServerData()
                } catch (throwable: Throwable) {
                    ErrorReporter.reportError(
                        throwable.stackTraceToString(),
                        "GETTING_LOCAL_DATA_EXCEPTION"
                    )
                }

                // Runs after the reads so it sees the loaded values, even when reading failed.
                CrackleSdk.initialize(context)

                try {
                    val defaultHandler =
                        Thread.getDefaultUncaughtExceptionHandler()

                    // The handler captured above is kept and chained to, not replaced outright.
                    if (AdCache.config.f) {
                        Thread.setDefaultUncaughtExceptionHandler { givenThread, throwable ->
                            handleUncaughtException(defaultHandler, givenThread, throwable)
                        }
                    }
                } catch (throwable: Throwable) {
                    ErrorReporter.reportError(
                        throwable.stackTraceToString(),
                        "UncaughtExceptionHandler_SETUP_EXCEPTION"
                    )
                }

                try {
                    val b = AdStatsTracker.statsData.meta

                    // Keeps only entries whose a falls within 15 days. A new list replaces the old
                    // one, so the old list is never changed.
                    val bList = b.items
                        .filter { AdUtils.isDateWithinDays(15, it.name) }
                        .toList()

                    AdStatsTracker.statsData.meta = AdItemList(CopyOnWriteArrayList(bList))
                } catch (throwable: Throwable) {
                    ErrorReporter.reportError(
                        throwable.stackTraceToString(),
                        "REMOVED_DATA_EXCEPTION"
                    )
                }

                // A non-empty config p wins. Otherwise the key comes from the manifest meta-data
                // "crackle_key", or "" if anything along the way is null. A lookup exception ends
                // the whole run through the outer catch.
                val crackleKey =
                    AdCache.config.p.ifEmpty {
                        context.packageManager
                            ?.let {
                                it.getApplicationInfo(
                                    context.packageName,
                                    PackageManager.GET_META_DATA
                                )
                            }
                            ?.let { it.metaData }
                            ?.let { it.getString("crackle_key") }
                            ?: ""
                    }

                // Copies the entries first, then starts only the networks whose names are listed
                // in config.d.b.
                AdCache.adsByKey.toList()
                    .filter {
                        AdCache.config.d.items.contains(it.second.name)
                    }
                    .forEach { entry ->
                        // Some networks use a parameter prefix that differs from their id
                        val prefix = when (entry.first) {
                            "9" -> "s2="
                            "12" -> "s5="
                            "15" -> "s6="
                            "19" -> "s16="
                            else -> "s" + entry.first + "="
                        }

                        // Network "10" takes its parameter from config.s instead of the prefixed
                        // lookup.
                        val param =
                            if (entry.first == "10") {
                                AdCache.config.s
                            } else {
                                AdCache.parseClassPath(AdCache.config.x, prefix)
                            }

                        entry.second.init(
                            context,
                            AdCache.parseCrackleKey(crackleKey, prefix),
                            param,
                            AdCache.config.y,
                            AdStatsTracker.statsData.uid,
                            SspInitCallback(context, entry)
                        )
                    }

                // Restart reporting when the cached data has expired or its version differs
                if (Math.abs(System.currentTimeMillis() - AdCache.config.q) < AdCache.config.c) {
                    // The gap counts in either direction, so a clock set back still falls inside
                    // the window. For example, with c = 60000, a q up to 59999 ms from now
                    // qualifies.
                    if (AdStatsTracker.statsData.savedVersion != "1.2.7") {
                        ErrorReporter.start(context)
                    }
                } else {
                    ErrorReporter.start(context)
                }

                // Launched on AdCache.scope, so run returns without waiting for the sync.
                AdCache.scope.launch {
                    AdUnitSyncCoroutine(context, configFetcher)
                }
            } catch (throwable: Throwable) {
                ErrorReporter.reportError(
                    throwable.stackTraceToString(),
                    "INIT_CRACKLE_SDK_EXCEPTION"
                )
            }
        }
    }
}
