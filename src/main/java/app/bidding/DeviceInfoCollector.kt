/*
 * Gathers app, consent and device fields into shared objects that BidRequestManager puts into each
 * bid request. init fills app and the consent fields on the caller's thread and prepares
 * ConnectivityChecker. It then hands collectDeviceInfo to a background task. That task reads the
 * advertising id, telephony, display and system settings, assigns device, and only then runs the
 * caller's Runnable. The user agent is posted separately to the main thread, so it may be stored
 * before or after device. Most platform calls are wrapped in runCatching, so their failure yields
 * an empty or default value.
 */
package app.bidding

import ads.util.TrackingHelper as Utils
import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import network.ConnectivityChecker
import tech.jalvalor.altenia.AlteNia
import tech.jalvalor.altenia.core.data.network.model.request.App
import tech.jalvalor.altenia.core.data.network.model.request.Device
import tech.jalvalor.altenia.core.data.network.model.request.DeviceExtensions
import tech.jalvalor.altenia.core.data.network.model.request.Geo
import tech.jalvalor.altenia.core.data.network.model.request.Regulation
import tech.jalvalor.altenia.core.data.network.model.request.User
import tech.jalvalor.altenia.core.domain.manager.ThreadManager

/**
 * device is set only on a background thread after init. Reading it earlier throws
 * UninitializedPropertyAccessException, which fetchBid turns into a logged error.
 */
internal object DeviceInfoCollector {

    /**
     * Replaced as a whole on each collectDeviceInfo run; BidRequestManager then changes
     * connectionType and deviceExtensions on it in place.
     */
    lateinit var device: Device
    lateinit var app: App
    /**
     * Copied into device when device is built; BidRequestManager writes counters through this
     * reference.
     */
    var deviceExtensions: DeviceExtensions? = null

    /**
     * buyeruid is a random UUID made once per process, so it changes with each app launch.
     */
    val user = User(
        buyeruid = UUID.randomUUID().toString(),
        consent = ""
    )

    /**
     * coppa is read once, when the object is first used; later changes to AlteNia.coppa do not
     * reach this object.
     */
    val regulation = Regulation(
        coppa = AlteNia.coppa.get(),
        gdpr = 0,
        gpp = "",
        usPrivacy = ""
    )

    /**
     * Falls back to the http.agent system property when WebView returns an empty string or throws;
     * if that is null too, "-2" is stored.
     */
    private fun initUserAgent(context: Context) {
        val userAgent = runCatching {
            WebSettings.getDefaultUserAgent(context).let {
                it.ifEmpty {
                    System.getProperty("http.agent")
                }
            }
        }.getOrElse {
            System.getProperty("http.agent")
        }

        Utils.clickUrl = userAgent ?: "-2"
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun collectDeviceInfo(context: Context, onFinish: Runnable) {

        // Null on any failure, which leaves ifa empty.
        val advertisingInfo = runCatching {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        }.getOrNull()

        runCatching {
            Utils.encryptionInput = advertisingInfo?.id ?: ""
            // Maps the id to a bucket from 1 to 100: a hash of 250 gives 250 % 100 + 1 = 51. If
            // any step throws, the value is "0".
            Utils.sdkVersionCode =
                (((abs(Utils.encryptionInput.hashCode()) % 100) + 1).toString())
            Utils.generateEncryptedToken()
        }.onFailure {
            Utils.sdkVersionCode = "0"
        }

        val telephonyManager = runCatching {
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }.getOrNull()

        // Posted without waiting, so Utils.clickUrl may still be unset when onFinish runs.
        ThreadManager.runOnMainThread {
            initUserAgent(context)
        }

        // Three-letter country from the network ISO code, falling back to the default locale;
        // isO3Country throws for codes it lacks, which gives "".
        val countryCodeValue = runCatching {
            (telephonyManager?.networkCountryIso ?: "").let {
                if (it.isEmpty()) {
                    Locale.getDefault().isO3Country
                } else {
                    Locale("", it).isO3Country
                }
            }
        }.getOrElse {
            ""
        }

        val displayMetrics = context.resources.displayMetrics

        val accessId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }.getOrElse {
            ""
        }

        // Offset at the current instant, daylight saving included, in minutes: UTC+5:30 gives 330.
        val timeZoneOffsetMinutes = TimeZone.getDefault()
            .getOffset(Calendar.getInstance(TimeZone.getDefault()).time.time) / 60000

        val isLeanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        val isTelevision = runCatching {
            (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION
        }.getOrDefault(false)

        // True for SCREENLAYOUT_SIZE_LARGE and anything above it.
        val isLargeScreen = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

        // TV -> 3, large screen -> 5, otherwise 4
        val connectionTypeValue = when {
            isTelevision || isLeanback -> 3
            isLargeScreen -> 5
            else -> 4
        }

        // mccmnc is built as "mcc-mnc" from the configuration. ifa is the raw advertising id,
        // while the SHA-1 and MD5 fields hash ANDROID_ID through ConnectivityChecker.
        device = Device(
            geo = Geo(
                country = countryCodeValue,
                utcoffset = timeZoneOffsetMinutes
            ),
            devicetype = connectionTypeValue,
            make = Build.BRAND ?: "",
            model = Build.MODEL ?: "",
            os = Build.VERSION.RELEASE ?: "",
            hwv = Build.HARDWARE ?: "",
            h = displayMetrics.heightPixels,
            w = displayMetrics.widthPixels,
            ppi = displayMetrics.densityDpi,
            pxratio = displayMetrics.density,
            language = Locale.getDefault().language ?: "",
            carrier = telephonyManager?.networkOperatorName ?: "",
            mccmnc = context.resources.configuration.run { "$mcc-$mnc" },
            connectionType = ConnectivityChecker.connectionType(context),
            ifa = Utils.encryptionInput,
            ifaSha1 = ConnectivityChecker.hashedId(context, accessId, "SHA-1"),
            ifaMd5 = ConnectivityChecker.hashedId(context, accessId, "MD5"),
            deviceExtensions = deviceExtensions
        )

        // Reached only after device is assigned, so the callback can read it; it runs on the
        // background thread.
        onFinish.run()
    }

    /**
     * app and the consent fields are ready when this returns, but device is set later on a
     * background thread, and function runs only after that.
     */
    fun init(context: Context, function: Runnable) {

        val versionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrDefault("")

        val packageName = context.packageName

        // The package name doubles as the tag on every ErrorLog.
        Utils.cachedConfigA = packageName

        app = App(
            bundle = packageName,
            version = versionName
        )

        // Reads the IAB consent keys from the default shared preferences. If any read throws, the
        // fields after it keep their initial values.
        runCatching {

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val iabtcfConsent = preferences.getString("IABTCF_TCString", "") ?: ""

            Utils.cachedConfigB = iabtcfConsent

            val preferencesGdprCount = Utils.viewCounter

            // getInt throws ClassCastException if the key holds another type, which skips the rest
            // of the block.
            preferencesGdprCount.set(preferences.getInt("IABTCF_gdprApplies", 0))

            val iabgppGppString = preferences.getString("IABGPP_HDR_GppString", "") ?: ""

            Utils.cachedConfigC = iabgppGppString

            val iabUSPrivacyString = preferences.getString("IABUSPrivacy_String", "") ?: ""

            user.consent = Utils.cachedConfigB

            regulation.gdpr = preferencesGdprCount.get()

            regulation.gpp = Utils.cachedConfigC
            regulation.usPrivacy = iabUSPrivacyString

        }

        // A failure here does not stop device collection.
        runCatching {
            ConnectivityChecker.prepareNetwork(context)
            ConnectivityChecker.prepareCache(context)
        }


        ThreadManager.runBackgroundTask {
            collectDeviceInfo(context, function)
        }

    }

}
