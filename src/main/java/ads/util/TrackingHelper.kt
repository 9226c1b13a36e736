/*
 * Holds process-wide ad playback state as atomic fields on one object, and provides the parsing,
 * persistence and caching helpers that fill them. Remote configuration arrives as a JsonObject
 * through applyTimingConfig and applyUrlConfig. Each accepted value is written both to its
 * in-memory field and to the preferences dataStore, and loadRemoteConfig reads the same keys back
 * so those fields survive a restart. VAST tracking data is turned into simpler structures:
 * progress events become a map from millisecond offset to URLs, and companions become a compact
 * JSON string. Three bundled asset files are read into assetCache through a background task, and
 * clearAssetCache reloads stored config, empties a files-dir folder and then refills that cache.
 */
package ads.util

import app.vast.TextSource
import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import app.bidding.BidRequestManager
import app.webview.DefaultValues
import cache.CachedBid
import holder.StateHolder
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import org.json.JSONArray
import org.json.JSONObject
import storage.dataStore
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.vast4.Companion
import tech.jalvalor.altenia.vast4.TrackingEvent

object TrackingHelper {
    @JvmField val sharedValue: AtomicReference<String> = AtomicReference("")
    @JvmField val errorCountA: AtomicInteger = AtomicInteger(0)
    @JvmField val errorCountB: AtomicInteger = AtomicInteger(0)
    @JvmField val errorCountC: AtomicInteger = AtomicInteger(0)
    @JvmField val timeoutA: AtomicLong = AtomicLong(0L)
    @JvmField val timeoutB: AtomicLong = AtomicLong(0L)
    @JvmField val timeoutC: AtomicLong = AtomicLong(0L)
    @JvmField val timeoutD: AtomicInteger = AtomicInteger(0)
    @JvmField val eventLogger: StateHolder = StateHolder()
    @JvmField val pendingEvents: ArrayList<Any> = ArrayList()
    @JvmField val cachedRewardedBids: ArrayList<CachedBid> = ArrayList()
    @JvmField val assetCacheWarmed: AtomicBoolean = AtomicBoolean(false)
    @JvmField val configLoaded: AtomicBoolean = AtomicBoolean(true)
    @JvmField val debugEnabled: AtomicBoolean = AtomicBoolean(false)
    @JvmField var sdkVersionCode: String = "0"
    /**
     * Despite the name, applyTimingConfig stores an absolute epoch-millisecond time here (now plus
     * bT seconds), and loadRemoteConfig restores it from storage. The same holds for
     * bitrateSettingAlt and bufferSetting in config groups 2 and 3.
     */
    @JvmField val bitrateSetting: AtomicLong = AtomicLong(0L)
    @JvmField val bitrateSettingAlt: AtomicLong = AtomicLong(0L)
    @JvmField val bufferSetting: AtomicLong = AtomicLong(0L)
    /**
     * Holds the raw bR integer for group 1. It is only kept in memory: no shown code persists or
     * restores it, and the same is true for videoDurationSettingAlt and videoSizeSetting.
     */
    @JvmField val videoDurationSetting: AtomicInteger = AtomicInteger(0)
    @JvmField val videoDurationSettingAlt: AtomicInteger = AtomicInteger(0)
    @JvmField val videoSizeSetting: AtomicInteger = AtomicInteger(0)
    /**
     * The default of 50 matches the fallback loadRemoteConfig uses when no value is stored, so a
     * fresh install and a restored install agree.
     */
    @JvmField val skipOffsetPercent: AtomicInteger = AtomicInteger(50)
    @JvmField val skipOffsetPercentAlt: AtomicInteger = AtomicInteger(50)
    @JvmField val skipOffsetPercentDefault: AtomicInteger = AtomicInteger(50)
    @JvmField val errorCountD: AtomicInteger = AtomicInteger(0)
    @JvmField val bannerImpressionCount: AtomicInteger = AtomicInteger(0)
    @JvmField val interstitialImpressionCount: AtomicInteger = AtomicInteger(0)
    @JvmField val rewardedImpressionCount: AtomicInteger = AtomicInteger(0)
    @JvmField val bannerClickCount: AtomicInteger = AtomicInteger(0)
    @JvmField val interstitialClickCount: AtomicInteger = AtomicInteger(0)
    @JvmField val rewardedClickCount: AtomicInteger = AtomicInteger(0)
    @JvmField val impressionCount: AtomicInteger = AtomicInteger(0)
    /**
     * Epoch-millisecond expiry for group 1, written as now plus eT seconds on every
     * applyTimingConfig call with configType 1. If eT is absent, it defaults to one day ahead.
     */
    @JvmField val settingsExpiry: AtomicLong = AtomicLong(0L)
    @JvmField val settingsExpiryAlt: AtomicLong = AtomicLong(0L)
    @JvmField val settingsExpiryDefault: AtomicLong = AtomicLong(0L)
    /**
     * Plaintext that generateEncryptedToken encrypts; it must be assigned before that call.
     */
    @JvmField var encryptionInput: String = ""
    @JvmField var cachedConfigA: String = ""
    @JvmField var cachedConfigB: String = ""
    @JvmField var cachedConfigC: String = ""
    @JvmField val viewCounter: AtomicInteger = AtomicInteger(0)
    @JvmField val viewCounterAlt: AtomicInteger = AtomicInteger(0)
    @JvmField var clickUrl: String = "-2"
    /**
     * "-2" marks a value as not received. applyUrlConfig replaces it only with a non-"-2" value,
     * and loadRemoteConfig falls back to it when nothing is stored.
     */
    @JvmField var creativeUrlA: String = "-2"
    @JvmField var creativeUrlB: String = "-2"
    @JvmField var playbackMethods: String = "-2"
    @JvmField var creativeUrlD: String = "-2"
    @JvmField var creativeUrlE: String = "-2"
    @JvmField var creativeUrlF: String = "-2"
    @JvmField var creativeUrlG: String = "-2"
    @JvmField var creativeUrlH: String = "-2"
    /**
     * Replaced by generateEncryptedToken with a query prefix followed by the encoded token. It
     * keeps its previous value if token generation fails or is skipped.
     */
    @JvmField var ttIdQuery: String = "?ttId="
    /**
     * Defaults of 5000 match loadRemoteConfig's fallbacks. A non-zero sET or vET in
     * applyTimingConfig overwrites them and persists the new values.
     */
    @JvmField val progressTimeoutA: AtomicLong = AtomicLong(5000L)
    @JvmField val progressTimeoutB: AtomicLong = AtomicLong(5000L)

    /**
     * Maps each asset file name to its full UTF-8 text. It is a ConcurrentHashMap because
     * cacheAssets fills it from a background task while other code may read it.
     */
    @JvmField val assetCache: ConcurrentHashMap<String, String> = ConcurrentHashMap<String, String>()
    /**
     * Names are opened from the app's bundled assets by cacheAssets, and each one becomes a key in
     * assetCache.
     */
    @JvmField val assetFileNames: Array<String> = arrayOf("omsdk-v1_5_2.js", "video_fs.html", "video_fs_ec.html")

    /**
     * If time is null or empty, returns the smaller of the two defaults: for example, defaultValue
     * 30 and sdkDefault 15 give 15. Otherwise it returns parseTimeToSeconds(time), which already
     * yields 0 on malformed input, so sdkDefault comes back only if something unexpected throws.
     */
    @JvmStatic
    fun parseSecondsOrDefault(defaultValue: Int, sdkDefault: Int, time: String?): Int {
        return try {
            if (time == null || time.isEmpty() || time == "") minOf(sdkDefault, defaultValue) else parseTimeToSeconds(time)
        } catch (t: Throwable) {
            sdkDefault
        }
    }

    @JvmStatic
    fun dpToPx(context: android.content.Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    @JvmStatic
    fun parseOffsetMillis(duration: Int, value: String): Int? {
        return try {
            val trimmedValue: String = value.trim()
            if (trimmedValue.endsWith("%")) {
                val percent: Double = trimmedValue.dropLast(1).toDoubleOrNull() ?: return null
                (percent / 100.0 * duration).toInt()
            } else if (Regex("\\d{1,2}:\\d{2}:\\d{2}(\\.\\d+)?").matches(trimmedValue)) {
                // The regex has already guaranteed three numeric colon-separated parts, so the ?:
                // 0 fallbacks are not reached in practice.
                val timeWithoutMs: String = trimmedValue.substringBefore(".")
                val parts: List<String> = timeWithoutMs.split(":")
                val hours: Int = parts[0].toIntOrNull() ?: 0
                val minutes: Int = parts[1].toIntOrNull() ?: 0
                val seconds: Int = parts[2].toIntOrNull() ?: 0
                (hours * 3600 + minutes * 60 + seconds) * 1000
            } else {
                trimmedValue.toIntOrNull()
            }
        } catch (t: Throwable) {
            null
        }
    }

    @JvmStatic
    fun extractImpressionId(str: String): String {
        return try {
            val matchResult = Regex("impression/([^/]+)").find(str, 0)
            matchResult?.groupValues?.get(1) ?: ""
        } catch (t: Throwable) {
            ""
        }
    }

    @JvmStatic
    fun serializeTrackingEvents(events: List<*>?): String {
        return try {
            if (events.isNullOrEmpty()) {
                ""
            } else {
                val jsonArray: JSONArray = JSONArray()
                var index = 0

                for (event in events) {
                    val trackingEvent = event as Companion
                    val companionJson: JSONObject = JSONObject()

                    // idx records the element's position in the input list, so consumers can map
                    // entries back after the array is passed around as text.
                    companionJson.put("idx", index++)
                    // Missing resources and click-through URLs are written as empty strings rather
                    // than omitted, so every object carries the same seven keys.
                    companionJson.put("sRs", trackingEvent.staticResource?.url ?: "")
                    companionJson.put("iRs", trackingEvent.iFrameResource?.url ?: "")
                    companionJson.put("hRs", trackingEvent.htmlResource?.html ?: "")
                    companionJson.put("cU", trackingEvent.companionClickThrough ?: "")
                    companionJson.put("w", trackingEvent.width)
                    companionJson.put("h", trackingEvent.height)
                    jsonArray.put(companionJson)
                }

                jsonArray.toString()
            }
        } catch (t: Throwable) {
            ""
        }
    }

    @JvmStatic
    fun groupProgressEvents(
        eventsA: List<TrackingEvent>,
        eventsB: List<TrackingEvent>,
        duration: Int
    ): Map<Int, MutableList<String>> {
        return try {
            val mediaEvents: MutableList<TrackingEvent> = mutableListOf<TrackingEvent>()

            for (event in eventsA + eventsB) {
                if (event.event == TextSource.PROGRESS) {
                    mediaEvents.add(event)
                }
            }

            val result: MutableMap<Int, MutableList<String>> = mutableMapOf<Int, MutableList<String>>()

            for (event in mediaEvents) {
                var url: String? = event.url
                if (event.url.isBlank()) {
                    url = null
                }
                if (url == null) {
                    continue
                }

                val eventOffset = event.offset
                // A null offset becomes an empty string, which parseOffsetMillis turns into null,
                // so that event is dropped below.
                val offsetMs = parseOffsetMillis(duration, eventOffset ?: "")

                if (offsetMs != null) {
                    result.getOrPut(offsetMs) { mutableListOf() }.add(url)
                }
            }

            result
        } catch (t: Throwable) {
            emptyMap()
        }
    }

    @JvmStatic
    fun generateEncryptedToken() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                val key = SecretKeySpec("REPLACE_WITH_KEY".toByteArray(Charsets.UTF_8), "AES")
                val iv = ByteArray(12)
                // A fresh random 12-byte nonce is drawn on each call, so encrypting the same
                // encryptionInput twice gives different tokens. GCM requires that a nonce never be
                // reused with the same key.
                SecureRandom().nextBytes(iv)

                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))

                // doFinal returns the ciphertext with the 128-bit authentication tag appended, so
                // the full token is nonce, then ciphertext, then tag.
                val encryptedBytes = cipher.doFinal(encryptionInput.toByteArray(Charsets.UTF_8))
                // The IV is prepended to the ciphertext
                val tokenBytes = iv + encryptedBytes

                // The URL-safe alphabet without padding lets the token sit in a query string
                // without further escaping. Any exception before this line is swallowed and leaves
                // ttIdQuery unchanged.
                ttIdQuery = "?ttid=" + Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes)
            }
        } catch (t: Throwable) {
        }
    }

    @JvmStatic
    fun warmAssetCache(context: android.content.Context) {
        ThreadManager.runBackgroundTask { cacheAssets(context) }
    }

    @JvmStatic
    fun parseTimeToSeconds(time: String): Int {
        return try {
            val parts: List<String> = time.split(":")
            val hours: Int = Integer.parseInt(parts[0])
            val minutes: Int = Integer.parseInt(parts[1])
            val seconds: Int = Integer.parseInt(parts[2].split(".")[0])
            hours * 3600 + minutes * 60 + seconds
        } catch (t: Throwable) {
            0
        }
    }

    // configType 1, 2 and 3 select which group of settings is updated and stored
    suspend fun applyTimingConfig(context: android.content.Context, config: JsonObject, configType: Int) {
        try {
            // Absent keys map to sentinel values that the when block treats as "leave unchanged":
            // 0 for bR and bT, and -1 for rL. Because of this, an explicit 0 or -1 sent by the
            // server is also ignored. eT instead defaults to 86400 seconds.
            val timeout: Int = config.get("bR")?.jsonPrimitive?.intOrNull ?: 0
            val cacheSeconds: Long = config.get("bT")?.jsonPrimitive?.longOrNull ?: 0L

            val skipPercent: Int = config.get("rL")?.jsonPrimitive?.intOrNull ?: -1
            val videoTimeout: Long = config.get("eT")?.jsonPrimitive?.longOrNull ?: 86400L
            val currentTime: Long = System.currentTimeMillis()
            // For example, eT 600 at currentTime T gives T + 600000, the absolute time stored as
            // the group's expiry.
            val videoCacheMs: Long = videoTimeout * 1000L + currentTime

            try {
                // Any configType other than 1, 2 or 3 updates no group but still falls through to
                // the progress-timeout section. A failed dataStore edit aborts only the rest of
                // its group, because this inner catch lets the sET and vET handling still run.
                when (configType) {
                    1 -> {
                        if (timeout != 0) videoDurationSetting.set(timeout)
                        if (cacheSeconds != 0L) {
                            bitrateSetting.set(cacheSeconds * 1000L + currentTime)
                            // The value is read back from the atomic just set, so memory and
                            // storage hold the same timestamp computed from one currentTime.
                            context.dataStore.edit { prefs -> prefs[DefaultValues.bitrateSettingKey] = bitrateSetting.get() }
                        }
                        if (skipPercent != -1) {
                            context.dataStore.edit { prefs -> prefs[DefaultValues.skipOffsetPercentKey] = skipPercent }
                            skipOffsetPercent.set(skipPercent)
                        }
                        // Unlike the other settings, the expiry is written on every call, even
                        // when eT was absent, so each config refresh pushes it forward.
                        settingsExpiry.set(videoCacheMs)
                        context.dataStore.edit { prefs -> prefs[DefaultValues.settingsExpiryKey] = videoCacheMs }
                    }
                    2 -> {
                        if (timeout != 0) videoDurationSettingAlt.set(timeout)
                        if (cacheSeconds != 0L) {
                            bitrateSettingAlt.set(cacheSeconds * 1000L + currentTime)
                            context.dataStore.edit { prefs -> prefs[DefaultValues.bitrateSettingAltKey] = bitrateSettingAlt.get() }
                        }
                        if (skipPercent != -1) {
                            context.dataStore.edit { prefs -> prefs[DefaultValues.skipOffsetPercentAltKey] = skipPercent }
                            skipOffsetPercentAlt.set(skipPercent)
                        }
                        settingsExpiryAlt.set(videoCacheMs)
                        context.dataStore.edit { prefs -> prefs[DefaultValues.settingsExpiryAltKey] = videoCacheMs }
                    }
                    3 -> {
                        if (timeout != 0) videoSizeSetting.set(timeout)
                        if (cacheSeconds != 0L) {
                            bufferSetting.set(cacheSeconds * 1000L + currentTime)
                            context.dataStore.edit { prefs -> prefs[DefaultValues.bufferSettingKey] = bufferSetting.get() }
                        }
                        if (skipPercent != -1) {
                            context.dataStore.edit { prefs -> prefs[DefaultValues.skipOffsetPercentDefaultKey] = skipPercent }
                            skipOffsetPercentDefault.set(skipPercent)
                        }
                        settingsExpiryDefault.set(videoCacheMs)
                        context.dataStore.edit { prefs -> prefs[DefaultValues.settingsExpiryDefaultKey] = videoCacheMs }
                    }
                }
            } catch (t: Throwable) {
            }

            // A value of 0, including an absent key, leaves the current timeout in place. A
            // non-zero value is widened to Long because the atomics and stored preferences are
            // Long.
            val progressTimeout: Int = config.get("sET")?.jsonPrimitive?.intOrNull ?: 0
            val progressTimeoutAltValue: Int = config.get("vET")?.jsonPrimitive?.intOrNull ?: 0

            if (progressTimeout != 0) {
                progressTimeoutA.set(progressTimeout.toLong())
                context.dataStore.edit { prefs -> prefs[DefaultValues.progressTimeoutAKey] = progressTimeoutA.get() }
            }
            if (progressTimeoutAltValue != 0) {
                progressTimeoutB.set(progressTimeoutAltValue.toLong())
                context.dataStore.edit { prefs -> prefs[DefaultValues.progressTimeoutBKey] = progressTimeoutB.get() }
            }
        } catch (t: Throwable) {
        }
    }

    suspend fun applyUrlConfig(context: android.content.Context, config: JsonObject) {
        // All values are read before anything is written. If a key holds a JSON object or array,
        // jsonPrimitive throws and the method exits with no field changed. A key whose content is
        // literally "-2" cannot be told apart from a missing one.
        try {
            val valueCC: String = config.get("cC")?.jsonPrimitive?.content ?: "-2"
            val valueGSI: String = config.get("gSI")?.jsonPrimitive?.content ?: "-2"
            val valuePBM: String = config.get("pBM")?.jsonPrimitive?.content ?: "-2"
            val valueSU: String = config.get("sU")?.jsonPrimitive?.content ?: "-2"
            val valueAC: String = config.get("aC")?.jsonPrimitive?.content ?: "-2"
            val valueBAC: String = config.get("bAC")?.jsonPrimitive?.content ?: "-2"
            val valueAD: String = config.get("aD")?.jsonPrimitive?.content ?: "-2"
            val valueACRepeat: String = config.get("aC")?.jsonPrimitive?.content ?: "-2"

            if (valueCC != "-2") {
                // Storage is written before the field is assigned, so a failed edit leaves this
                // field unchanged and stops all later keys through the outer catch.
                context.dataStore.edit { prefs -> prefs[DefaultValues.creativeUrlAKey] = valueCC }
                creativeUrlA = valueCC
            }
            if (valueGSI != "-2") {
                context.dataStore.edit { prefs -> prefs[DefaultValues.creativeUrlBKey] = valueGSI }
                creativeUrlB = valueGSI
            }
            if (valuePBM != "-2") {
                context.dataStore.edit { prefs -> prefs[DefaultValues.playbackMethodsKey] = valuePBM }
                playbackMethods = valuePBM
            }
            if (valueSU != "-2") {
                context.dataStore.edit { prefs -> prefs[DefaultValues.creativeUrlDKey] = valueSU }
                creativeUrlD = valueSU
            }
            if (valueAC != "-2") {
                context.dataStore.edit { prefs -> prefs[DefaultValues.creativeUrlEKey] = valueAC }
                creativeUrlE = valueAC
            }
            if (valueBAC != "-2") {
                context.dataStore.edit { prefs -> prefs[DefaultValues.creativeUrlFKey] = valueBAC }
                creativeUrlF = valueBAC
            }
            if (valueAD != "-2") {
                context.dataStore.edit { prefs -> prefs[DefaultValues.creativeUrlGKey] = valueAD }
                creativeUrlG = valueAD
            }
            if (valueACRepeat != "-2") {
                context.dataStore.edit { prefs -> prefs[DefaultValues.creativeUrlHKey] = valueACRepeat }
                creativeUrlH = valueACRepeat
            }
        } catch (t: Throwable) {
        }
    }

    suspend fun loadRemoteConfig(context: android.content.Context) {
        // Reads one snapshot of the preferences, so every restored field comes from the same
        // consistent state. Fields are set in order, so an exception partway leaves the earlier
        // ones restored and the later ones at their previous values.
        try {
            val prefs = context.dataStore.data.first()

            // Each fallback equals the field's initial value, so a key that was never stored
            // resets the field to its startup default.
            val percent: Int = prefs[DefaultValues.skipOffsetPercentKey] ?: 50
            val percentAlt: Int = prefs[DefaultValues.skipOffsetPercentAltKey] ?: 50
            val percentDefault: Int = prefs[DefaultValues.skipOffsetPercentDefaultKey] ?: 50
            skipOffsetPercent.set(percent)
            skipOffsetPercentAlt.set(percentAlt)
            skipOffsetPercentDefault.set(percentDefault)

            val bitrate: Long = prefs[DefaultValues.bitrateSettingKey] ?: 0L
            val bitrateAlt: Long = prefs[DefaultValues.bitrateSettingAltKey] ?: 0L
            val buffer: Long = prefs[DefaultValues.bufferSettingKey] ?: 0L
            bitrateSetting.set(bitrate)
            bitrateSettingAlt.set(bitrateAlt)
            bufferSetting.set(buffer)

            val expiry: Long = prefs[DefaultValues.settingsExpiryKey] ?: 0L
            val expiryAlt: Long = prefs[DefaultValues.settingsExpiryAltKey] ?: 0L
            val expiryDefault: Long = prefs[DefaultValues.settingsExpiryDefaultKey] ?: 0L
            settingsExpiry.set(expiry)
            settingsExpiryAlt.set(expiryAlt)
            settingsExpiryDefault.set(expiryDefault)

            val storedTimeout: Long = prefs[DefaultValues.progressTimeoutAKey] ?: 5000L
            progressTimeoutA.set(storedTimeout)
            val storedTimeoutAlt: Long = prefs[DefaultValues.progressTimeoutBKey] ?: 5000L
            progressTimeoutB.set(storedTimeoutAlt)

            creativeUrlA = prefs[DefaultValues.creativeUrlAKey] ?: "-2"
            creativeUrlB = prefs[DefaultValues.creativeUrlBKey] ?: "-2"
            playbackMethods = prefs[DefaultValues.playbackMethodsKey] ?: "-2"
            creativeUrlD = prefs[DefaultValues.creativeUrlDKey] ?: "-2"
            creativeUrlE = prefs[DefaultValues.creativeUrlEKey] ?: "-2"
            creativeUrlF = prefs[DefaultValues.creativeUrlFKey] ?: "-2"
            creativeUrlG = prefs[DefaultValues.creativeUrlGKey] ?: "-2"
            creativeUrlH = prefs[DefaultValues.creativeUrlHKey] ?: "-2"
        } catch (t: Throwable) {
        }
    }

    /**
     * Restores config first, then empties the cached_assets_cr folder in internal storage while
     * keeping the folder itself, and finally schedules a refill. The in-memory assetCache is not
     * cleared, so names already present there are not reread.
     */
    suspend fun clearAssetCache(context: android.content.Context) {
        try {
            loadRemoteConfig(context)

            try {
                val cacheDir: File = File(context.filesDir, "cached_assets_cr")
                if (cacheDir.exists()) {
                    // listFiles returns null on an I/O error, and the safe call turns that into
                    // doing nothing. Subdirectories need deleteRecursively because delete fails on
                    // a non-empty directory.
                    cacheDir.listFiles()?.forEach { file ->
                        if (file.isDirectory) {
                            file.deleteRecursively()
                        } else {
                            file.delete()
                        }
                    }
                }
            } catch (t: Throwable) {
            }

            // Runs even if deletion failed, because the inner catch absorbs those errors.
            warmAssetCache(context)
        } catch (t: Throwable) {
        }
    }

    /**
     * Skips names already in assetCache, so repeated calls only read what is missing. A failure on
     * one file is logged and the loop moves on, so one unreadable asset does not block the others.
     */
    private fun cacheAssets(context: android.content.Context) {
        try {
            for (fileName in assetFileNames) {
                if (assetCache.containsKey(fileName)) {
                    continue
                }
                try {
                    val inputStream: InputStream = context.getAssets().open(fileName)
                    val reader: BufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)
                    // use closes the reader, and with it the underlying asset stream, even when
                    // readText throws. The whole file is held in memory as one string.
                    val content = reader.use { it.readText() }
                    assetCache.put(fileName, content)
                } catch (t: Throwable) {
                    BidRequestManager.addErrorLog(
                        "Read Asset Cache",
                        "Sdk Ver: 2.2.29 Error while reading asset cache is " + t.message,
                        ""
                    )
                }
            }
        } catch (t: Throwable) {
            // Reached only if something outside the per-file try fails, such as iterating
            // assetFileNames. Per-file errors are logged separately above.
            BidRequestManager.addErrorLog(
                "Warm Asset Cache",
                "Sdk Ver: 2.2.29 Error while warming asset cache is " + t.message,
                ""
            )
        }
    }
}
