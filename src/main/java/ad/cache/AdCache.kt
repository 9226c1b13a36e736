package ad.cache

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CoreConfig
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.CryptoKeys
import tech.jalvalor.core_sdk.core.ErrorLogBatch
import tech.jalvalor.core_sdk.core.ExpiringValue as LimitsConfig
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.NetworkMediationData
import tech.jalvalor.core_sdk.core.ServerInfo as TimingConfig
import tech.jalvalor.core_sdk.ssp.SSP
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.random.Random

/**
 * AdCache — in-memory ad cache and shared ad state.
 */
object AdCache {

    @Volatile var config: CoreConfig = AppStore.loadConfig()
    val currentKey: AtomicReference<String> = AtomicReference("")
    val adRequests: CopyOnWriteArrayList<CacheAd> = CopyOnWriteArrayList()

    @Volatile var timing = TimingConfig()
    @Volatile var limits = LimitsConfig()
    @Volatile var flags = Flags(false, false)
    /** The in-house (SSP "13") ads the server sent; FloorPriceUtils.selectInHouseAd picks from them. */

    val adsByKey: ConcurrentHashMap<String, SSP> = ConcurrentHashMap()
    @get:JvmName("sspMapField") val sspMap: ConcurrentHashMap<String, SSP> = ConcurrentHashMap()
    val cachedAds: CopyOnWriteArrayList<CacheAd> = CopyOnWriteArrayList()

    val adQueue: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList()
    val adStates: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    val floorPrices: ConcurrentHashMap<String, Double> = ConcurrentHashMap()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    val firstRequest = AtomicBoolean(true)
    val firstReport = AtomicBoolean(true)
    @get:JvmName("defaultTagField") val defaultTag = AtomicReference("default")
    val contentUrl = AtomicReference("")
    /** The app's package name for the error reports; CrackleSdk.initialize sets it. */
    val packageName = AtomicReference("")
    /** The in-house ads of the last in-house API answer (ConfigFetcher2.saveInHouseApi). */
    @Volatile var inHouse = ErrorLogBatch()
    var expiryTask: ScheduledFuture<*>? = null

    /**
     * Applies a margin to a price value.
     */
    fun applyMargin(price: Double, margin: Double): Double {
        // A margin of 1.0 or more would divide by zero or by a negative number, so the price is
        // returned unchanged.
        return if (margin < 1.0) {
            try {
                // Subtracting 1e-9 keeps a value that floating-point error puts a hair above a
                // whole cent from rounding up one extra cent. Example: price 1.00, margin 0.2
                // gives ceil(99.999999999 / 0.8) / 100 = 125 / 100 = 1.25.
                ceil((100 * price - 1e-9) / (1 - margin)) / 100.0
            } catch (th: Throwable) {
                price
            }
        } else {
            price
        }
    }

    /**
     * Get screen width in dp.
     */
    fun getScreenWidthDp(context: Context): Int {
        return try {
            val displayMetrics = context.resources.displayMetrics
            val widthPx: Int
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // From API 30, currentWindowMetrics gives the full window bounds. Older versions use
            // displayMetrics.widthPixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics
                widthPx = windowMetrics.bounds.width()
            } else {
                widthPx = displayMetrics.widthPixels
            }
            (widthPx / displayMetrics.density).toInt()
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "FULL_SCREEN_WIDTH_EXCEPTION")
            // Fallback when the window metrics call fails.
            val displayMetrics = context.resources.displayMetrics
            (displayMetrics.widthPixels / displayMetrics.density).toInt()
        }
    }

    /**
     * Builds the key-value Bundle the SSP passes along in its reporting.
     * The SSP's reporting mode selects the key set (1 or 2); mode 0 yields an empty Bundle.
     */
    fun buildReportBundle(
        context: Context, ssp: SSP, adUnitId: String, crackleAdUnitId: String,
        price: Double, key: String, isTraining: Boolean, memoryThreadInfo: List<String>
    ): Bundle {
        val bundle = Bundle()
        val transform = ssp.canPassKeyValueInReporting()
        // Mode 0 adds nothing, not even the version key.
        if (transform == 0) return bundle

        bundle.putString("v", "1.2.7")
        // Use TelephonyManager for country code
        var telephonyManager: TelephonyManager? = null
        telephonyManager = context.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
        val country_code = telephonyManager?.networkCountryIso
        bundle.putString(if (transform == 1) "cn" else "cn", if (country_code.isNullOrEmpty()) "default" else country_code)
        if (ssp.name in config.requestAgentSsps.items) {
            CrackleMediationManager.mediationDataMap[ssp.name + "_ra"]?.let {
                bundle.putString("request_agent", it.value)
            }
        }

        // "0" disables the content URL, "1" uses the last stored one, anything else is the URL itself
        var contentUrlStr = config.contentUrlSetting
        if (contentUrlStr == "0") contentUrlStr = ""
        else if (contentUrlStr == "1") contentUrlStr = contentUrl.get()
        if (contentUrlStr.isNotEmpty()) bundle.putString("content_url", contentUrlStr)

        when (transform) {
            1 -> {
                bundle.putString("seq", key)
                // Derived from the device id, so it stays the same for a device across calls.
                bundle.putString("uid", (abs(AdStatsTracker.getStatsData().uid.hashCode()) % 100 + 1).toString())
                if (config.sendDeviceId) bundle.putString("x", AdStatsTracker.getStatsData().uid)
                // A fresh value from 1 to 100 inclusive on every call.
                bundle.putString("rn", Random.nextInt(1, 101).toString())
                bundle.putString("ex", config.experimentId)
                bundle.putString("pc", if (isTraining) "1" else "0")
                if (CrackleMediationManager.lastSspName.isNotEmpty()) bundle.putString("cs", CrackleMediationManager.lastSspName)
                // The counter goes out at most once per process, on the first mode-1 request.
                // Requests for the default ad manager unit do not use up that one-time send.
                if (!adUnitId.startsWith("/AD_MANAGER_NETWORK_CODE/default/") && firstRequest.compareAndSet(true, false)) {
                    bundle.putString("co", config.changeCounter.toString())
                }
                if (isTraining && price > 0.0)
                    // The price is sent in whole cents, rounded up. Example: 1.234 becomes "124".
                    // The 1e-9 keeps an exact cent value from being pushed to the next cent by
                    // floating-point error.
                    bundle.putString("pf", ceil(100 * price - 1e-9).toInt().toString())
                else
                    bundle.putString("pf", ceil(getFloor(crackleAdUnitId) * 100 - 1e-9).toInt().toString())
                // Memory and thread info are read only when exactly two entries are given. An
                // empty entry is left out of the Bundle.
                if (memoryThreadInfo.size == 2) {
                    if (memoryThreadInfo[0].isNotEmpty()) bundle.putString("mi", memoryThreadInfo[0])
                    if (memoryThreadInfo[1].isNotEmpty()) bundle.putString("ti", memoryThreadInfo[1])
                }
            }
            2 -> {
                bundle.putString("o", key)
                bundle.putString("id", (abs(AdStatsTracker.getStatsData().uid.hashCode()) % 100 + 1).toString())
                if (config.sendDeviceId) bundle.putString("i", AdStatsTracker.getStatsData().uid)
                bundle.putString("r", Random.nextInt(1, 101).toString())
                bundle.putString("e", config.experimentId)
                bundle.putString("p", if (isTraining) "1" else "0")
                if (CrackleMediationManager.lastSspName.isNotEmpty()) bundle.putString("me", CrackleMediationManager.lastSspName)
                // getAndSet means only the first mode-2 report sends the counter, even when
                // several calls race.
                if (firstReport.getAndSet(false)) bundle.putString("ctr", config.changeCounter.toString())
                if (isTraining && price > 0.0)
                    bundle.putString("f", ceil(100 * price - 1e-9).toInt().toString())
                else
                    bundle.putString("f", ceil(getFloor(crackleAdUnitId) * 100 - 1e-9).toInt().toString())
                if (memoryThreadInfo.size == 2) {
                    if (memoryThreadInfo[0].isNotEmpty()) bundle.putString("m", memoryThreadInfo[0])
                    if (memoryThreadInfo[1].isNotEmpty()) bundle.putString("t", memoryThreadInfo[1])
                }
            }
            else -> {}
        }
        return bundle
    }

    /**
     * Gets the default tag.
     */
    fun getDefaultTag(): AtomicReference<String> {
        return defaultTag
    }

    /**
     * Gets the SSP map.
     */
    fun getSspMap(): ConcurrentHashMap<String, SSP> {
        return sspMap
    }

    /**
     * Returns floor price for ad unit id.
     */
    fun getFloor(adUnitId: String): Double {
        return try {
            // A missing ad unit has a floor of 0.0, so its floor sent in reporting becomes "0".
            floorPrices[adUnitId] ?: 0.0
        } catch (th: Throwable) {
            0.0
        }
    }

    /**
     * Sets the floor price for the provided ad unit id.
     */
    fun setFloor(adUnitId: String, price: Double) {
        try {
            floorPrices[adUnitId] = price
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "SET_AD_UNIT_FLOOR_EXCEPTION")
        }
    }

    /**
     * Checks if ad should be cached.
     */
    fun shouldCacheAd(adUnitInfo: AdUnitConfig, isTraining: Boolean): Boolean {
        return try {
            // A cache mode of 0 turns caching off for that kind of request, training or not.
            if (adUnitInfo.cacheMode == 0 && !isTraining) return false
            if (adUnitInfo.trainingCacheMode == 0 && isTraining) return false
            // The snapshot keeps concurrent changes from affecting the filter. Caching is allowed
            // only when nothing is cached yet for this format and ad unit.
            val filtered = cachedAds.toList().filter {
                it.adUnitInfo.formatId == adUnitInfo.formatId && it.adUnitInfo.b == adUnitInfo.b
            }
            filtered.isEmpty()
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "SHOULD_CACHE_AD_EXCEPTION")
            // On failure the ad is not cached.
            false
        }
    }

    /**
     * Rounds price for specific SSPs.
     */
    fun roundPrice(sspName: String, price: Double): Double {
        var aed = price
        if (sspName in NetworkMediationData.roundingSsps) {
            // Only listed SSPs are rounded. From 10 to 100, prices round up to the next tenth
            // (12.34 → 12.4). Above 100 they round up to a whole unit (100.2 → 101). Below 10 they
            // stay as they are.
            if (price in 10.0..100.0)
                aed = ceil(price * 10 - 1e-9) / 10.0
            else if (price > 100.0)
                aed = ceil(price)
        }
        return aed
    }

    /**
     * Returns the part after [key] in the first "~~~~"-separated segment of [classPath] containing it, or "".
     */
    fun parseClassPath(classPath: String, key: String): String {
        // Segments are split on "~~~~". If several segments contain the key, the first one wins.
        return classPath.split("~~~~")
            .firstOrNull { it.contains(key) }
            ?.substringAfter(key) ?: ""
    }

    /**
     * Parses crackle key to find value for specific key.
     */
    fun parseCrackleKey(crackleKey: String, key: String): String {
        // Uses "~~~" as the separator, unlike parseClassPath. A missing key yields "".
        return crackleKey.split("~~~")
            .firstOrNull { it.contains(key) }
            ?.substringAfter(key) ?: ""
    }

    /**
     * Finds ad unit info for the given ad format from config's ad units.
     * Tries an exact match on the ad unit id first, then falls back to the first
     * config entry whose format id matches the ad format.
     * For unified formats, the exact match is searched among unified ad units only.
     * On exception, returns an empty AdUnitConfig.
     */
    fun findAdUnitInfo(adUnitId: String, adFormat: AdFormat): AdUnitConfig? {
        return try {
            val isUnified = adFormat is AdFormat.U ||
                            adFormat is AdFormat.LU ||
                            adFormat is AdFormat.RU ||
                            adFormat is AdFormat.LeU ||
                            adFormat is AdFormat.AU ||
                            adFormat is AdFormat.CU
            if (isUnified) {
                val unifiedFormatIds = setOf(
                    AdFormat.U().formatId,
                    AdFormat.LU().formatId,
                    AdFormat.RU.formatId,
                    AdFormat.LeU.formatId,
                    AdFormat.AU(0, "").formatId,
                    AdFormat.CU(0, 0).formatId
                )
                // The exact id match only looks at unified entries, so an id shared with a
                // non-unified unit is not picked here. The fallback, though, searches all entries
                // for this exact format id.
                val unifiedAdUnits = config.adUnits.items.filter { it.formatId in unifiedFormatIds }
                // first throws when no entry has this format id. The catch then returns an empty
                // AdUnitConfig rather than null.
                unifiedAdUnits.find { it.b == adUnitId } ?: config.adUnits.items.first { it.formatId == adFormat.formatId }
            } else {
                config.adUnits.items.find { it.b == adUnitId } ?: config.adUnits.items.first { it.formatId == adFormat.formatId }
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "GET_AD_UNIT_INFO1_EXCEPTION")
            AdUnitConfig()
        }
    }

    /**
     * Selects the best ad unit info for the given format from the config's ad units.
     * Picks by last-token match of variant, or first match.
     * Falls back to AdUnitConfig() when no entry has the format, or on exception.
     */
    fun selectAdUnitInfo(adFormat: AdFormat, variant: String?): AdUnitConfig {
        return try {
            // Returns an empty AdUnitConfig when no entry has this format, as on an exception.
            val candidates = config.adUnits.items.filter { it.formatId == adFormat.formatId }
            if (variant.isNullOrEmpty()) {
                candidates.firstOrNull() ?: AdUnitConfig()
            } else {
                // Matching uses the last "_" token. Example: variant "home_top" matches ad unit
                // "123_top".
                val varTokens = variant.split("_")
                candidates.find { c ->
                    val aTokens = c.b.split("_")
                    aTokens.isNotEmpty() && varTokens.isNotEmpty() && aTokens.last() == varTokens.last()
                } ?: candidates.firstOrNull() ?: AdUnitConfig()
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "GET_AD_UNIT_INFO_EXCEPTION")
            AdUnitConfig()
        }
    }

    /**
     * Destroys expired cached ads and schedules the next expiry check.
     */
    fun scheduleExpiry(context: Context) {
        try {
            // Cancelling the previous task keeps a single pending expiry check. Passing false lets
            // a check that is already running finish.
            expiryTask?.cancel(false)

            val now = System.currentTimeMillis()
            val expired = cachedAds.filter { it.expiryTime < now }
            if (expired.isNotEmpty()) {
                cachedAds.removeAll(expired)
                destroyAds(context, expired as ArrayList<CacheAd>)
            }
            if (cachedAds.isEmpty()) return

            // Expired entries were just removed, so every remaining expiresAt is at or after now
            // and the delay is never negative.
            val nextAd = cachedAds.minBy { it.expiryTime }
            val delay = nextAd.expiryTime - now

            expiryTask = MainThreadRunner.scheduler.schedule(Runnable {
                expireAds(context)
            }, delay, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "EXPIRY_ADS_EXCEPTION")
        }
    }

    private fun expireAds(context: Context) {
        try {
            val toExpire = cachedAds.filter { it.expiryTime < System.currentTimeMillis() }
            if (toExpire.isNotEmpty()) {
                cachedAds.removeAll(toExpire)
                destroyAds(context, toExpire as ArrayList<CacheAd>)
            }
            // Each run schedules the next one, which keeps the chain going until the cache is
            // empty.
            scheduleExpiry(context)
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "EXPIRY_ADS_INTERNAL_EXCEPTION")
        }
    }

    fun destroyAds(context: android.content.Context, expired: ArrayList<CacheAd>) {
        try {
            expired.forEach { ad ->
                when (ad.adFormat) {
                    is AdFormat.AB,
                    is AdFormat.B,
                    is AdFormat.LeB,
                    is AdFormat.CB,
                    is AdFormat.LB,
                    is AdFormat.RB,
                    is AdFormat.AU,
                    is AdFormat.CU,
                    is AdFormat.LeU,
                    is AdFormat.LU,
                    is AdFormat.RU,
                    is AdFormat.U,
                    is AdFormat.N -> {
                        // Banner views are stored as a list; native ads as the ad itself
                        when (val loaded = ad.ad) {
                            is List<*> -> loaded.lastOrNull()?.let { sspMap[ad.ssp]?.destroyBannerAd(it) }
                            is CrackleNativeAd -> sspMap[ad.ssp]?.destroyNativeAd(loaded)
                        }
                    }
                    is AdFormat.I ->
                        sspMap[ad.ssp]?.destroyInterstitialAd(ad.ad)
                    is AdFormat.R ->
                        sspMap[ad.ssp]?.destroyRewardedAd(ad.ad)
                    is AdFormat.AO ->
                        sspMap[ad.ssp]?.destroyAppOpenAd(ad.ad)
                    is AdFormat.RI ->
                        sspMap[ad.ssp]?.destroyRewardedInterstitialAd(ad.ad)
                    else -> {}
                }
                // After every destroyed ad, whatever its format, a load starts for the same ad
                // unit using the destroyed ad's eCPM.
                ad.adUnitInfo.loadAd(context, ad.crackleAd.eCpm)
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "HANDLE_EXPIRY_ADS_EXCEPTION")
        }
    }

    /**
     * Gets today's date in UTC as dd-MM-yyyy format.
     */
    fun getTodayUtc(): String {
        // SimpleDateFormat is not thread-safe, so a new one is built on every call. Using UTC
        // keeps the date independent of the device time zone.
        val sdf = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault())
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return sdf.format(java.util.Date(System.currentTimeMillis()))
    }

    /**
     * Decrypts a base64 AES-GCM payload, using the base64 [tag] as the GCM IV,
     * and gunzips the result into a UTF-8 string.
     *
     * Throws on any failure.
     */
    fun decryptPayload(encryptedCipher: String, tag: String): String {
        // The UTF-8 bytes of the key string must be 16, 24 or 32 long for AES, or init throws.
        val keyBytes = CryptoKeys.secretKey().toByteArray(Charsets.UTF_8)
        val secretKey = SecretKeySpec(keyBytes, "AES")

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = Base64.decode(tag, Base64.DEFAULT)
        // A 128-bit GCM tag is checked in doFinal. A wrong key, IV or altered ciphertext throws
        // instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        val cipherBytes = Base64.decode(encryptedCipher, Base64.DEFAULT)
        val plainBytes = cipher.doFinal(cipherBytes)
        // The decrypted bytes must be gzip data. Otherwise GZIPInputStream throws.
        return GZIPInputStream(ByteArrayInputStream(plainBytes)).use { it.readBytes().toString(Charsets.UTF_8) }
    }
}

/** Switches of the in-house (SSP "13") ads; nothing turns them on unless the server does. */
data class Flags(val showInHouse: Boolean?, val inHouseOnly: Boolean?)

/** Other names the engine uses for the one [AdCache]. */
typealias Utils = AdCache
typealias SdkState = AdCache
typealias SharedState = AdCache
