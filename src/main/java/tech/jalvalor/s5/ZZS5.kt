package tech.jalvalor.s5

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.Keep
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.widget.MBAdChoice
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import support.ContextHelper
import support.DefaultRequest
import support.ListenerBinder
import tech.jalvalor.ads2.AppOpenSplashLoadAction
import tech.jalvalor.ads2.BannerAdListenerImpl
import tech.jalvalor.ads2.BidRewardVideoListener
import tech.jalvalor.ads2.ContextInitAction
import tech.jalvalor.ads2.ForwardingUserRewardListener
import tech.jalvalor.ads2.InterstitialListener
import tech.jalvalor.ads2.InterstitialLoadListener
import tech.jalvalor.ads2.IsConfiguredCheck
import tech.jalvalor.ads2.MultiBidListener
import tech.jalvalor.ads2.NativeAdListenerImpl
import tech.jalvalor.ads2.NativeLoadListener
import tech.jalvalor.ads2.RetryInitAction
import tech.jalvalor.ads2.RewardAckListener
import tech.jalvalor.ads2.RewardCheckListener
import tech.jalvalor.ads2.RewardVideoLoadListener
import tech.jalvalor.ads2.RewardedAdCallback
import tech.jalvalor.ads2.RewardedAdListener
import tech.jalvalor.ads2.RewardedBidListener
import tech.jalvalor.ads2.SdkInitListener
import tech.jalvalor.ads2.ShowSplashAction
import tech.jalvalor.ads2.SplashLoadAction
import tech.jalvalor.ads2.SplashLoadListener
import tech.jalvalor.ads2.SplashLoadListener2
import tech.jalvalor.ads2.SplashLoadListener3
import tech.jalvalor.ads2.SplashLoadListener4
import tech.jalvalor.ads2.SplashShowListener
import tech.jalvalor.ads2.UserRewardForwarder
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

@Keep
class ZZS5 : SSP {

    @SuppressLint("UseKtx")
    internal fun convertToCrackleNativeAd(campaign: Campaign, nativeAd: Any, context: Context): CrackleNativeAd = with(campaign) {
        val view: View? = if (videoLength != 0) {
            MBMediaView(context).also {
                it.setNativeAd(this)
            }
        } else if (imageUrl.isNotEmpty()) {
            ImageView(context).also {
                getImageBitmap(it, imageUrl)
            }
        } else if (bigDrawable != null) {
            ImageView(context).also {
                it.setImageDrawable(bigDrawable)
            }
        } else {
            null
        }
        CrackleNativeAd(
            this,
            this@ZZS5.getName(),
            nativeAd,
            appName,
            appDesc,
            adCall,
            rating,
            null,
            null,
            Uri.parse(iconUrl),
            iconDrawable,
            Uri.parse(imageUrl),
            bigDrawable,
            view,
            isVideo = videoLength != 0
        )
    }

    private fun destroyAds(view: View?, depth: Int = 0) {
        if (depth <= 5 && view != null) {
            if (view is MBBannerView) {
                view.release()
            } else if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    destroyAds(view.getChildAt(i), depth + 1)
                }
            }
        }
    }

    internal fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun getAdFormatCalled(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.get()
            is AdFormat.R -> isRewardedAdCalled.get()
            is AdFormat.AO -> isAppOpenAdCalled.get()
            else -> false
        }
    }

    private fun getAndUpdateAdFormatCalled(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.getAndSet(true)
            is AdFormat.R -> isRewardedAdCalled.getAndSet(true)
            is AdFormat.AO -> isAppOpenAdCalled.getAndSet(true)
            else -> false
        }
    }

    internal fun updateAdFormatCalled(adFormat: AdFormat) {
        when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.set(false)
            is AdFormat.R -> isRewardedAdCalled.set(false)
            is AdFormat.AO -> isAppOpenAdCalled.set(false)
            else -> {}
        }
    }

    // Reporting context appended to every error sent to the mediation manager
    internal fun sspInfo(): String = "ssp=s${getName()}&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"

    internal fun reportError(message: String) {
        CrackleMediationManager.logSspException(message, sspInfo())
    }

    private fun getImageBitmap(imageView: ImageView, url: String) {
        MainThreadRunner.runBackgroundTask {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                MainThreadRunner.runOnMainThread {
                    try {
                        imageView.setImageBitmap(bitmap)
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
        }
    }

    internal fun getInternalErrorMsg(): AdsError = AdsError(-1, "Internal Error")

    private fun getMintegralBannerSize(adFormat: AdFormat): BannerSize {
        return when (adFormat) {
            is AdFormat.B, is AdFormat.U -> BannerSize(4, 320, 50)
            is AdFormat.AB -> if (adFormat.t == "inline") BannerSize(2, 300, 250) else BannerSize(4, 320, 50)
            is AdFormat.AU -> if (adFormat.t == "inline") BannerSize(2, 300, 250) else BannerSize(4, 320, 50)
            is AdFormat.LB, is AdFormat.LU -> BannerSize(1, 320, 90)
            is AdFormat.RB, is AdFormat.RU -> BannerSize(2, 300, 250)
            is AdFormat.LeB, is AdFormat.LeU -> BannerSize(3, 728, 90)
            is AdFormat.CB -> BannerSize(5, adFormat.w, adFormat.h)
            is AdFormat.CU -> BannerSize(5, adFormat.w, adFormat.h)
            else -> BannerSize(4, 320, 50)
        }
    }

    internal fun retryInit(context: Context, appKey: String) {
        val isSspInitialized = AtomicBoolean(false)
        MainThreadRunner.runRepeatingTaskUntil(0L, 10L, TimeUnit.SECONDS, 6, { isSspInitialized.get() }, { remaining: Int ->
            try {
                MainThreadRunner.runOnMainThread {
                    val sdk = MBridgeSDKFactory.getMBridgeSDK()
                    updateGdprConsent(context, sdk)
                    updateDoNotTrackStatus(context, sdk)
                    sdk.init(
                        sdk.getMBConfigurationMap(appKey, "YOUR_MINTEGRAL_APP_KEY"),
                        context,
                        SdkInitListener(isSspInitialized, remaining, appKey, this@ZZS5)
                    )

                    val isChildDirected = CrackleSettings.isChildUser
                    if (isChildDirected == true) {
                        sdk.setCoppaStatus(context, true)
                    }
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
        }, null)
    }

    private fun updateDoNotTrackStatus(context: Context, mBridgeSDK: MBridgeSDK) {
        try {
            val doNotTrackStatus = CrackleSettings.doNotTrackStatus
            if (doNotTrackStatus == true) {
                mBridgeSDK.setDoNotTrackStatus(context, true)
            }
        } catch (_: Throwable) {
        }
    }

    private fun updateGdprConsent(context: Context, mBridgeSDK: MBridgeSDK) {
        try {
            val gdprConsent = CrackleSettings.gdprConsent
            if (gdprConsent != null) {
                mBridgeSDK.setConsentStatus(context, if (gdprConsent) 1 else 0)
            } else {
                mBridgeSDK.setConsentStatus(context)
            }
        } catch (_: Throwable) {
        }
    }

    private fun updateMediationInfo() {
        try {
            val mediationData = CrackleMediationManager.getMediationData(getName())
            if (mediationData != null) {
                val mediationName = mediationData.value
                if (mediationName != null) {
                    // Mintegral has no public setter for the mediation name
                    val declaredMethod = Aa::class.java.getDeclaredMethod("b", String::class.java)
                    declaredMethod.isAccessible = true
                    declaredMethod.invoke(Aa::class.java, mediationName)
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun updateMuteState() {
        try {
            val videoMuted = CrackleSettings.isVideoMuted
            if (videoMuted != null) {
                DefaultRequest.muted.set(videoMuted)
            }
        } catch (_: Throwable) {
        }
    }

    override fun destroyAppOpenAd(ad: Any) {
        try {
            if (ad is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                ad.onDestroy()
            }
        } catch (t: Throwable) {
            reportError(t.stackTraceToString())
        }
    }

    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                when (any) {
                    is ViewGroup -> {
                        destroyAds(any)
                    }

                    is MBBidNativeHandler -> {
                        any.bidRelease()
                    }

                    else -> {
                        CrackleMediationManager.logSspException("anyDestroyBanner=$any", sspInfo())
                    }
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
        }
    }

    override fun destroyInterstitialAd(ad: Any) {
        try {
            if (ad is MBBidNewInterstitialHandler) {
                isInterstitialAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                isAppOpenAdCalled.set(false)
                (ad[0] as MBSplashHandler).onDestroy()
            }
        } catch (t: Throwable) {
            reportError(t.stackTraceToString())
        }
    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val adLoader = ad.adLoader
            if (adLoader is MBBidNativeHandler) {
                adLoader.bidRelease()
            } else {
                CrackleMediationManager.logSspException("adDestroyNative=$ad", sspInfo())
            }
        } catch (t: Throwable) {
            reportError(t.stackTraceToString())
        }
    }

    override fun destroyRewardedAd(ad: Any) {
        try {
            if (ad is MBBidRewardVideoHandler) {
                isRewardedAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                isAppOpenAdCalled.set(false)
                (ad[0] as MBSplashHandler).onDestroy()
            }
        } catch (t: Throwable) {
            reportError(t.stackTraceToString())
        }
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            if (ad is MBBidRewardVideoHandler) {
                isRewardedAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                isAppOpenAdCalled.set(false)
                (ad[0] as MBSplashHandler).onDestroy()
            }
        } catch (t: Throwable) {
            reportError(t.stackTraceToString())
        }
    }

    override fun getAdapterVersion(): String = "1.2.7.0"

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        tmo: Double,
        e: Map<AdFormat, Pair<String, Double>>,
        loadingTimeOut: Long,
        iapv2Enabled: Boolean,
        l: String,
        crackleInAppListener: AdLoadCallback
    ) {
        if (getAdFormatCalled(adFormat) && e.isEmpty()) {
            crackleInAppListener.onAdError(AdsError(-2, "Has no bid"))
            return
        }

        val hasBidLoadOrTimedOut = AtomicBoolean(false)
        val bidFailedCounter = AtomicInteger(e.size + 1)

        if (loadingTimeOut > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasBidLoadOrTimedOut.compareAndSet(false, true) && bidFailedCounter.get() > 0) {
                    crackleInAppListener.onAdError(getInternalErrorMsg())
                }
            }, loadingTimeOut)
        }
        ContextHelper.prepare(context)
        MainThreadRunner.runBackgroundTask {
            try {
                val l2 = adUnitId.split("~")
                if (getAndUpdateAdFormatCalled(adFormat)) {
                    if (bidFailedCounter.decrementAndGet() == 0 && !hasBidLoadOrTimedOut.get()) {
                        crackleInAppListener.onAdError(AdsError(-1, "Has no bid"))
                    }
                } else if (l2.size == 2) {
                    var manager = BidManager(l2[0], l2[1], tmo.toString())
                    if (adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.LB ||
                        adFormat is AdFormat.LU || adFormat == AdFormat.RB || adFormat == AdFormat.RU ||
                        adFormat == AdFormat.LeB || adFormat == AdFormat.LeU || adFormat is AdFormat.CB ||
                        adFormat is AdFormat.CU || adFormat is AdFormat.AB || adFormat is AdFormat.AU
                    ) {
                        val mintegralBannerSize =
                            getMintegralBannerSize(if (iapv2Enabled) AdFormat.B() else adFormat)
                        manager = BidManager(
                            BannerBidRequestParams(
                                l2[0],
                                l2[1],
                                tmo.toString(),
                                mintegralBannerSize.width,
                                mintegralBannerSize.height,
                            )
                        )
                    }
                    manager.setBidListener(
                        RewardedBidListener(
                            this@ZZS5,
                            adFormat,
                            bidFailedCounter,
                            hasBidLoadOrTimedOut,
                            crackleInAppListener,
                            tmo,
                            context,
                            l,
                            adUnitId
                        )
                    )
                    manager.bid()
                } else {
                    if (bidFailedCounter.decrementAndGet() == 0 && !hasBidLoadOrTimedOut.get()) {
                        crackleInAppListener.onAdError(AdsError(-1, "Has no bid"))
                    }
                    updateAdFormatCalled(adFormat)
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
                if (bidFailedCounter.decrementAndGet() == 0 && !hasBidLoadOrTimedOut.get()) {
                    crackleInAppListener.onAdError(AdsError(-1, "Has no bid"))
                }
                updateAdFormatCalled(adFormat)
            }

            for (entry in e.entries) {
                try {
                    val key = entry.key
                    val l2 = entry.value.first.split("~")
                    val priceFloor = entry.value.second
                    if (getAndUpdateAdFormatCalled(key)) {
                        if (bidFailedCounter.decrementAndGet() == 0 && !hasBidLoadOrTimedOut.get()) {
                            crackleInAppListener.onAdError(AdsError(-1, "Has no bid"))
                        }
                    } else if (l2.size == 2) {
                        val manager = BidManager(
                            l2[0],
                            l2[1],
                            priceFloor.toString()
                        )
                        manager.setBidListener(
                            MultiBidListener(
                                this@ZZS5,
                                key,
                                bidFailedCounter,
                                hasBidLoadOrTimedOut,
                                crackleInAppListener,
                                priceFloor,
                                context,
                                l,
                                entry,
                                tmo,
                            )
                        )
                        manager.bid()
                    } else {
                        if (bidFailedCounter.decrementAndGet() == 0 && !hasBidLoadOrTimedOut.get()) {
                            crackleInAppListener.onAdError(AdsError(-1, "Has no bid"))
                        }
                        updateAdFormatCalled(key)
                    }
                } catch (t: Throwable) {
                    reportError(t.stackTraceToString())
                    if (bidFailedCounter.decrementAndGet() == 0 && !hasBidLoadOrTimedOut.get()) {
                        crackleInAppListener.onAdError(getInternalErrorMsg())
                    }
                    updateAdFormatCalled(entry.key)
                }
            }

            MainThreadRunner.runBackgroundTaskWithDelay({
                ContextHelper.release(context)
            }, DefaultRequest.contextReleaseDelay)
        }
    }

    override fun getName(): String = "5"

    override fun getSdkVersion(): String {
        return try {
            val fid = MBConfiguration::class.java.getDeclaredField("SDK_VERSION")
            fid.isAccessible = true
            fid.get(null) as String
        } catch (_: Throwable) {
            "MAL_17.1.81"
        }
    }

    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        a: () -> Unit
    ) {
        if (appKey.isNotEmpty()) {
            DefaultRequest.appKey = appKey
            // The class path may carry the context release delay after a "$$$" separator
            val l = classPath.split("\$\$\$")
            DefaultRequest.classPath = l[0]
            if (l.size == 2) {
                try {
                    DefaultRequest.contextReleaseDelay = l[1].trim().toLong()
                } catch (_: Throwable) {
                }
            }
            DefaultRequest.initCallbacks.add(a)
            if (!DefaultRequest.initStarted.getAndSet(true)) {
                updateUserInfo()
                MainThreadRunner.runOnMainThread {
                    MainThreadRunner.runRepeatingTaskUntil(
                        0L,
                        1L,
                        TimeUnit.SECONDS,
                        initDelay + 1,
                        IsConfiguredCheck,
                        ContextInitAction(context),
                        RetryInitAction(this@ZZS5, context, appKey)
                    )
                }
            }
        }
    }

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B || adFormat is AdFormat.LB || adFormat is AdFormat.RB ||
            adFormat is AdFormat.LeB || adFormat is AdFormat.AB || adFormat is AdFormat.I ||
            adFormat is AdFormat.R || adFormat is AdFormat.RI
    }

    override fun isAppOpenSupported(): Boolean {
        return !isAppOpenAdCalled.get()
    }

    override fun isInterstitialSupported(): Boolean {
        return !isInterstitialAdCalled.get() || !isAppOpenAdCalled.get()
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()
    }

    override fun isRewardedSupported(): Boolean {
        return !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        e: Map<AdFormat, Pair<String, Double>>,
        requestTimeOut: Long,
        adapterRequestDate: Long,
        h: Bundle,
        passbackCount: Int,
        loadingTimeOut: Long,
        l: String,
        canPass: Boolean,
        privacySetting: Boolean,
    ) {
        val hasCallbackTriggered = AtomicBoolean(false)

        if (loadingTimeOut > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasCallbackTriggered.compareAndSet(false, true)) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, loadingTimeOut)
        }
        ContextHelper.prepare(context)
        updateUserInfo()

        MainThreadRunner.runOnMainThread {
            try {
                val l2 = adUnitId.split("~")
                if (l2.size == 2 && d is String) {
                    val handler = MBSplashHandler(l2[0], l2[1])
                    handler.setSplashLoadListener(
                        SplashLoadListener(
                            adPrice,
                            handler,
                            d,
                            context,
                            this@ZZS5,
                            passbackCount,
                            l,
                            b,
                            hasCallbackTriggered,
                            crackleNewAdListener
                        )
                    )
                    handler.preLoadByToken(d)
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        ContextHelper.release(context)
                    }, DefaultRequest.contextReleaseDelay)
                    return@runOnMainThread
                } else {
                    CrackleMediationManager.logSspException("InvalidAdUnitIdAO=$adUnitId&d=$d", sspInfo())
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
            isAppOpenAdCalled.set(false)
            if (hasCallbackTriggered.compareAndSet(false, true)) {
                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
            MainThreadRunner.runBackgroundTaskWithDelay({
                ContextHelper.release(context)
            }, DefaultRequest.contextReleaseDelay)
        }
    }

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        e: Map<AdFormat, Pair<String, Double>>,
        requestTimeOut: Long,
        adapterRequestDate: Long,
        h: Bundle,
        passbackCount: Int,
        loadingTimeOut: Long,
        iapv2Enabled: Boolean,
        l: String,
        o: String,
        privacySetting: Boolean,
        canPass: Boolean,
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (iapv2Enabled) AdFormat.B() else adFormat[0],
            crackleNewAdViewAdListener,
            a,
            b,
            adPrice,
            d,
            adapterRequestDate,
            passbackCount,
            loadingTimeOut,
            l,
            o,
        )
    }

    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        adapterRequestDate: Long,
        passbackCount: Int,
        loadingTimeOut: Long,
        l: String,
        o: String,
    ) {
        ContextHelper.prepare(context)
        val hasCallbackTriggered = AtomicBoolean(false)
        if (loadingTimeOut > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasCallbackTriggered.compareAndSet(false, true)) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, loadingTimeOut)
        }
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            val l2 = adUnitId.split("~")
            if (l2.size == 2) {
                if (d is String) {
                    try {
                        val view = MBBannerView(context)
                        val mintegralBannerSize = getMintegralBannerSize(adFormat)
                        view.setRefreshTime(0)
                        view.init(
                            mintegralBannerSize,
                            l2[0],
                            l2[1],
                        )
                        view.setBannerAdListener(
                            BannerAdListenerImpl(
                                view,
                                hasCallbackTriggered,
                                crackleNewAdViewAdListener,
                                Ref.ObjectRef<String>().apply { element = o },
                                context,
                                adapterRequestDate,
                                adPrice,
                                mintegralBannerSize,
                                this@ZZS5,
                                adFormat,
                                passbackCount,
                                l,
                                b,
                                Ref.LongRef(),
                                a,
                            )
                        )
                        view.loadFromBid(d)
                        MainThreadRunner.runBackgroundTaskWithDelay({
                            ContextHelper.release(context)
                        }, DefaultRequest.contextReleaseDelay)
                        return@runOnMainThread
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                } else if (
                    d is List<*> &&
                    d.size == 3 &&
                    d[0] is String &&
                    d[1] is AdFormat.N &&
                    d[2] is Double
                ) {
                    try {
                        val nativeProperties = MBBidNativeHandler.getNativeProperties(l2[0], l2[1])
                        val nid = d[0] as String
                        val priceOfAd = d[2] as Double
                        val nativeAd = MBBidNativeHandler(
                            nativeProperties,
                            context
                        )
                        nativeAd.setAdListener(
                            NativeAdListenerImpl(
                                Ref.ObjectRef<String>().apply { element = o },
                                crackleNewAdViewAdListener,
                                nativeAd,
                                hasCallbackTriggered,
                                context,
                                priceOfAd,
                                adFormat,
                                this@ZZS5,
                                adapterRequestDate,
                                passbackCount,
                                l,
                                b,
                                Ref.LongRef(),
                                a
                            )
                        )
                        nativeAd.bidLoad(nid)
                        MainThreadRunner.runBackgroundTaskWithDelay({
                            ContextHelper.release(context)
                        }, DefaultRequest.contextReleaseDelay)
                        return@runOnMainThread
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                } else {
                    reportError("BidTokenNotSupportedInBanner=$adUnitId&d=$d")
                }
            } else {
                reportError("adUnitBanner=$adUnitId&d=$d")
            }
            if (hasCallbackTriggered.compareAndSet(false, true)) {
                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
            MainThreadRunner.runBackgroundTaskWithDelay({
                ContextHelper.release(context)
            }, DefaultRequest.contextReleaseDelay)
        }
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        e: Map<AdFormat, Pair<String, Double>>,
        requestTimeOut: Long,
        adapterRequestDate: Long,
        h: Bundle,
        passbackCount: Int,
        loadingTimeOut: Long,
        l: String,
        privacySetting: Boolean,
        iapv2Enabled: Boolean,
    ) {
        val hasCallbackTriggered = AtomicBoolean(false)
        if (loadingTimeOut > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasCallbackTriggered.compareAndSet(false, true)) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, loadingTimeOut)
        }
        ContextHelper.prepare(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            val l2 = adUnitId.split("~")
            if (l2.size == 2) {
                if (d is String) {
                    try {
                        val handler = MBBidNewInterstitialHandler(
                            context,
                            l2[0],
                            l2[1]
                        )
                        handler.setInterstitialVideoListener(
                            InterstitialLoadListener(
                                adPrice,
                                handler,
                                context,
                                this@ZZS5,
                                passbackCount,
                                l,
                                b,
                                hasCallbackTriggered,
                                crackleNewAdListener
                            )
                        )
                        if (DefaultRequest.muted.get()) {
                            handler.playVideoMute(1)
                        }
                        handler.loadFromBid(d)
                        MainThreadRunner.runBackgroundTaskWithDelay({
                            ContextHelper.release(context)
                        }, DefaultRequest.contextReleaseDelay)
                        return@runOnMainThread
                    } catch (t: Throwable) {
                        isInterstitialAdCalled.set(false)
                        reportError(t.stackTraceToString())
                    }
                } else {
                    if (
                        d is List<*> &&
                        d.size == 3 &&
                        d[0] is String &&
                        d[1] is AdFormat &&
                        d[2] is Double
                    ) {
                        val s = d[0] as String
                        val tmo = d[2] as Double
                        if (d[1] is AdFormat.AO) {
                            try {
                                val handler = MBSplashHandler(
                                    l2[0],
                                    l2[1]
                                )
                                handler.setSplashLoadListener(
                                    SplashLoadListener2(
                                        tmo,
                                        handler,
                                        s,
                                        context,
                                        this@ZZS5,
                                        passbackCount,
                                        l,
                                        b,
                                        hasCallbackTriggered,
                                        crackleNewAdListener
                                    )
                                )
                                handler.preLoadByToken(s)
                                MainThreadRunner.runBackgroundTaskWithDelay({
                                    ContextHelper.release(context)
                                }, DefaultRequest.contextReleaseDelay)
                                return@runOnMainThread
                            } catch (t: Throwable) {
                                isAppOpenAdCalled.set(false)
                                reportError(t.stackTraceToString())
                            }
                        } else {
                            val exMsg = "UnsupportedLoadInInt?" + d[1] + "&adUnitAddOn=" + adUnitId + "&d=" + d
                            reportError(exMsg)
                        }
                    } else {
                        val exMsg = "UnsupportedBidInInt=$adUnitId&d=$d"
                        reportError(exMsg)
                    }
                }
            } else {
                val exMsg = "InvalidAdUnitIdInt=$adUnitId&d=$d"
                reportError(exMsg)
            }
            if (hasCallbackTriggered.compareAndSet(false, true)) {
                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
            MainThreadRunner.runBackgroundTaskWithDelay({
                ContextHelper.release(context)
            }, DefaultRequest.contextReleaseDelay)
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        requestTimeOut: Long,
        adapterRequestDate: Long,
        h: Bundle,
        passbackCount: Int,
        loadingTimeOut: Long,
        l: String,
        o: String,
        privacySetting: Boolean,
        iapv2Enabled: Boolean
    ) {
        loadNativeAd(
            context,
            adUnitId,
            AdFormat.N,
            crackleNewAdViewAdListener,
            a,
            b,
            adPrice,
            d,
            passbackCount,
            loadingTimeOut,
            l,
            o,
        )
    }

    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        passbackCount: Int,
        loadingTimeOut: Long,
        l: String,
        o: String,
    ) {
        val hasCallbackTriggered = AtomicBoolean(false)
        if (loadingTimeOut > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasCallbackTriggered.compareAndSet(false, true)) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, loadingTimeOut)
        }
        ContextHelper.prepare(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val l2 = adUnitId.split("~")
                if (l2.size == 2 && d is String) {
                    val handler = MBBidNativeHandler(
                        MBBidNativeHandler.getNativeProperties(l2[0], l2[1]),
                        context
                    )
                    handler.setAdListener(
                        NativeLoadListener(
                            Ref.ObjectRef<String>().apply { element = o },
                            crackleNewAdViewAdListener,
                            handler,
                            hasCallbackTriggered,
                            adPrice,
                            context,
                            this@ZZS5,
                            adFormat,
                            passbackCount,
                            l,
                            b,
                            a
                        )
                    )
                    handler.bidLoad(d)
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        ContextHelper.release(context)
                    }, DefaultRequest.contextReleaseDelay)
                    return@runOnMainThread
                } else {
                    CrackleMediationManager.logSspException("adUnitNative=$adUnitId&d=$d", sspInfo())
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
            if (hasCallbackTriggered.compareAndSet(false, true)) {
                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
            MainThreadRunner.runBackgroundTaskWithDelay({
                ContextHelper.release(context)
            }, DefaultRequest.contextReleaseDelay)
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        e: Map<AdFormat, Pair<String, Double>>,
        requestTimeOut: Long,
        adapterRequestDate: Long,
        h: Bundle,
        passbackCount: Int,
        loadingTimeOut: Long,
        l: String,
        privacySetting: Boolean,
        iapv2Enabled: Boolean
    ) {
        val hasCallbackTriggered = AtomicBoolean(false)
        if (loadingTimeOut > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasCallbackTriggered.compareAndSet(false, true)) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, loadingTimeOut)
        }
        ContextHelper.prepare(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            val l2 = adUnitId.split("~")
            if (l2.size == 2) {
                if (d is String) {
                    try {
                        val handler = MBBidRewardVideoHandler(
                            context,
                            l2[0],
                            l2[1]
                        )
                        ListenerBinder.bind(
                            handler,
                            BidRewardVideoListener(
                                handler,
                                hasCallbackTriggered,
                                crackleNewAdListener,
                                adPrice,
                                context,
                                this@ZZS5,
                                passbackCount,
                                l,
                                b
                            ),
                            RewardCheckListener(),
                            handler
                        )
                        if (DefaultRequest.muted.get()) {
                            handler.playVideoMute(1)
                        }
                        handler.loadFromBid(d)
                        MainThreadRunner.runBackgroundTaskWithDelay({
                            ContextHelper.release(context)
                        }, DefaultRequest.contextReleaseDelay)
                        return@runOnMainThread
                    } catch (t: Throwable) {
                        isRewardedAdCalled.set(false)
                        reportError(t.stackTraceToString())
                    }
                } else {
                    if (
                        d is List<*> &&
                        d.size == 3 &&
                        d[0] is String &&
                        d[1] is AdFormat &&
                        d[2] is Double
                    ) {
                        val s = d[0] as String
                        val tmo = d[2] as Double
                        if (d[1] is AdFormat.AO) {
                            try {
                                val handler = MBSplashHandler(
                                    l2[0],
                                    l2[1]
                                )
                                handler.setSplashLoadListener(
                                    SplashLoadListener3(
                                        tmo,
                                        handler,
                                        s,
                                        context,
                                        this@ZZS5,
                                        passbackCount,
                                        l,
                                        b,
                                        hasCallbackTriggered,
                                        crackleNewAdListener
                                    )
                                )
                                handler.preLoadByToken(s)
                                MainThreadRunner.runBackgroundTaskWithDelay({
                                    ContextHelper.release(context)
                                }, DefaultRequest.contextReleaseDelay)
                                return@runOnMainThread
                            } catch (t: Throwable) {
                                isAppOpenAdCalled.set(false)
                                reportError(t.stackTraceToString())
                            }
                        } else {
                            val exMsg = "UnsupportedLoadInRwd?" + d[1] + "&adUnitAddOn=" + adUnitId + "&d=" + d
                            reportError(exMsg)
                        }
                    } else {
                        val exMsg = "UnsupportedBidInRwd=$adUnitId&d=$d"
                        reportError(exMsg)
                    }
                }
            } else {
                val exMsg = "InvalidAdUnitIdRwd=$adUnitId&d=$d"
                reportError(exMsg)
            }
            if (hasCallbackTriggered.compareAndSet(false, true)) {
                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
            MainThreadRunner.runBackgroundTaskWithDelay({
                ContextHelper.release(context)
            }, DefaultRequest.contextReleaseDelay)
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        e: Map<AdFormat, Pair<String, Double>>,
        requestTimeOut: Long,
        adapterRequestDate: Long,
        h: Bundle,
        passbackCount: Int,
        loadingTimeOut: Long,
        l: String,
        privacySetting: Boolean,
        iapv2Enabled: Boolean
    ) {
        val hasCallbackTriggered = AtomicBoolean(false)
        if (loadingTimeOut > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasCallbackTriggered.compareAndSet(false, true)) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, loadingTimeOut)
        }
        ContextHelper.prepare(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            val l2 = adUnitId.split("~")
            if (l2.size == 2) {
                if (d is String) {
                    try {
                        val handler = MBBidRewardVideoHandler(
                            context,
                            l2[0],
                            l2[1]
                        )
                        ListenerBinder.bind(
                            handler,
                            RewardVideoLoadListener(
                                handler,
                                hasCallbackTriggered,
                                crackleNewAdListener,
                                adPrice,
                                context,
                                this@ZZS5,
                                passbackCount,
                                l,
                                b
                            ),
                            RewardAckListener(),
                            handler
                        )
                        if (DefaultRequest.muted.get()) {
                            handler.playVideoMute(1)
                        }
                        handler.loadFromBid(d)
                        MainThreadRunner.runBackgroundTaskWithDelay({
                            ContextHelper.release(context)
                        }, DefaultRequest.contextReleaseDelay)
                        return@runOnMainThread
                    } catch (t: Throwable) {
                        isRewardedAdCalled.set(false)
                        reportError(t.stackTraceToString())
                    }
                } else {
                    if (
                        d is List<*> &&
                        d.size == 3 &&
                        d[0] is String &&
                        d[1] is AdFormat &&
                        d[2] is Double
                    ) {
                        val s = d[0] as String
                        val tmo = d[2] as Double
                        if (d[1] is AdFormat.AO) {
                            try {
                                val handler = MBSplashHandler(
                                    l2[0],
                                    l2[1]
                                )
                                handler.setSplashLoadListener(
                                    SplashLoadListener4(
                                        tmo,
                                        handler,
                                        s,
                                        context,
                                        this@ZZS5,
                                        passbackCount,
                                        l,
                                        b,
                                        hasCallbackTriggered,
                                        crackleNewAdListener
                                    )
                                )
                                handler.preLoadByToken(s)
                                MainThreadRunner.runBackgroundTaskWithDelay({
                                    ContextHelper.release(context)
                                }, DefaultRequest.contextReleaseDelay)
                                return@runOnMainThread
                            } catch (t: Throwable) {
                                isAppOpenAdCalled.set(false)
                                reportError(t.stackTraceToString())
                            }
                        } else {
                            val exMsg = "UnsupportedLoadInRwdInt?" + d[1] + "&adUnitAddOn=" + adUnitId + "&d=" + d
                            reportError(exMsg)
                        }
                    } else {
                        val exMsg = "UnsupportedBidInRwdInt=$adUnitId&d=$d"
                        reportError(exMsg)
                    }
                }
            } else {
                val exMsg = "InvalidAdUnitIdRwdInt=$adUnitId&d=$d"
                reportError(exMsg)
            }
            if (hasCallbackTriggered.compareAndSet(false, true)) {
                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
            MainThreadRunner.runBackgroundTaskWithDelay({
                ContextHelper.release(context)
            }, DefaultRequest.contextReleaseDelay)
        }
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        adPrice: Double,
        d: Any,
        e: Map<AdFormat, Pair<String, Double>>,
        requestTimeOut: Long,
        adapterRequestDate: Long,
        h: Bundle,
        passbackCount: Int,
        loadingTimeOut: Long,
        iapv2Enabled: Boolean,
        l: String,
        m: String,
        o: String,
        privacySetting: Boolean,
        canPass: Boolean
    ) {
        if (m.isNotEmpty()) {
            loadNativeAd(
                context,
                m,
                adFormat[0],
                crackleNewAdViewAdListener,
                a,
                b,
                adPrice,
                d,
                passbackCount,
                loadingTimeOut,
                l,
                o,
            )
        } else {
            loadBannerAd(
                context,
                adUnitId,
                if (iapv2Enabled) AdFormat.U() else adFormat[0],
                crackleNewAdViewAdListener,
                a,
                b,
                adPrice,
                d,
                adapterRequestDate,
                passbackCount,
                loadingTimeOut,
                l,
                o,
            )
        }
    }

    override fun setAppVolume(context: Context, volume: Double) {
        if (volume.toFloat() == 0f) {
            try {
                DefaultRequest.muted.set(true)
            } catch (_: Throwable) {
            }
        }
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        passbackCount: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (
                    ad is List<*> &&
                    ad.size == 2 &&
                    ad[0] is MBSplashHandler &&
                    ad[1] is String
                ) {
                    val handler = ad[0] as MBSplashHandler
                    val token = ad[1] as String
                    if (handler.isReady(token)) {
                        val layout = RelativeLayout(activity.applicationContext)
                        activity.window.decorView
                            .findViewById<ViewGroup>(android.R.id.content)
                            .addView(layout)
                        handler.setSplashShowListener(
                            SplashShowListener(
                                a,
                                crackleNewAdListener,
                                layout,
                                handler,
                                this@ZZS5
                            )
                        )
                        handler.show(layout, token)
                        return@runOnMainThread
                    } else {
                        handler.onDestroy()
                        CrackleMediationManager.logSspException("AOAdNotReadyInAO?$handler&ad=$ad", sspInfo())
                    }
                } else {
                    CrackleMediationManager.logSspException("ErrorShowInAO?$ad", sspInfo())
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
            isAppOpenAdCalled.set(false)
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        passbackCount: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBBidNewInterstitialHandler) {
                    try {
                        if (ad.isBidReady) {
                            ad.setInterstitialVideoListener(
                                InterstitialListener(
                                    a,
                                    crackleNewAdListener,
                                    ad,
                                    this@ZZS5
                                )
                            )
                            ad.showFromBid()
                            return@runOnMainThread
                        } else {
                            isInterstitialAdCalled.set(false)
                            ad.clearVideoCache()
                            CrackleMediationManager.logSspException(
                                "IntAdNotReadyInInt?${ad.isBidReady}&ad=$ad",
                                sspInfo()
                            )
                        }
                    } catch (t: Throwable) {
                        isInterstitialAdCalled.set(false)
                        CrackleMediationManager.logSspException(t.stackTraceToString(), sspInfo())
                    }
                } else if (ad !is List<*>) {
                    CrackleMediationManager.logSspException("UnsupportedShowInInt?$ad", sspInfo())
                } else {
                    try {
                        if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                            val handler = ad[0] as MBSplashHandler
                            val token = ad[1] as String
                            if (handler.isReady(token)) {
                                CrackleMediationManager.showFullScreenAd(
                                    activity,
                                    getName(),
                                    null,
                                    ShowSplashAction(
                                        handler,
                                        token,
                                        a,
                                        crackleNewAdListener,
                                        this@ZZS5
                                    )
                                )
                                return@runOnMainThread
                            } else {
                                isAppOpenAdCalled.set(false)
                                handler.onDestroy()
                                CrackleMediationManager.logSspException("AOAdNotReadyInInt?$handler&ad=$ad", sspInfo())
                            }
                        } else {
                            CrackleMediationManager.logSspException("UnsupportedShowInInt?$ad", sspInfo())
                        }
                    } catch (t: Throwable) {
                        isAppOpenAdCalled.set(false)
                        CrackleMediationManager.logSspException(t.stackTraceToString(), sspInfo())
                    }
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val campaign = ad.ad
            val adLoader = ad.adLoader
            if (campaign is Campaign && adLoader is MBBidNativeHandler) {
                adLoader.registerView(container, clickableViews, campaign)
            } else {
                CrackleMediationManager.logSspException("adMaxNative=$ad", sspInfo())
            }
        } catch (t: Throwable) {
            reportError(t.stackTraceToString())
        }
        return FrameLayout(context)
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        passbackCount: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBBidRewardVideoHandler) {
                    try {
                        if (ad.isBidReady) {
                            ListenerBinder.bind(
                                ad,
                                RewardedAdListener(
                                    crackleNewAdListener,
                                    ad,
                                    a,
                                    this@ZZS5,
                                ),
                                UserRewardForwarder(
                                    crackleUserRewardListener
                                ),
                                ad
                            )
                            ad.showFromBid()
                            return@runOnMainThread
                        } else {
                            isRewardedAdCalled.set(false)
                            ad.clearVideoCache()
                            CrackleMediationManager.logSspException(
                                "RwdAdNotReadyInRwd?${ad.isBidReady}&ad=$ad",
                                sspInfo()
                            )
                        }
                    } catch (t: Throwable) {
                        isRewardedAdCalled.set(false)
                        CrackleMediationManager.logSspException(t.stackTraceToString(), sspInfo())
                    }
                } else if (ad !is List<*>) {
                    CrackleMediationManager.logSspException("UnsupportedShowInRwd?$ad", sspInfo())
                } else {
                    try {
                        if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                            val handler = ad[0] as MBSplashHandler
                            val token = ad[1] as String
                            if (handler.isReady(token)) {
                                CrackleMediationManager.showFullScreenAd(
                                    activity,
                                    getName(),
                                    null,
                                    SplashLoadAction(
                                        handler,
                                        token,
                                        a,
                                        crackleNewAdListener,
                                        this@ZZS5,
                                        crackleUserRewardListener,
                                    )
                                )
                                return@runOnMainThread
                            } else {
                                isAppOpenAdCalled.set(false)
                                handler.onDestroy()
                                CrackleMediationManager.logSspException("AOAdNotReadyInRwd?$handler&ad=$ad", sspInfo())
                            }
                        } else {
                            CrackleMediationManager.logSspException("UnsupportedShowInRwd?$ad", sspInfo())
                        }
                    } catch (t: Throwable) {
                        isAppOpenAdCalled.set(false)
                        CrackleMediationManager.logSspException(t.stackTraceToString(), sspInfo())
                    }
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        a: () -> Unit,
        b: (Double) -> Unit,
        passbackCount: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBBidRewardVideoHandler) {
                    try {
                        if (ad.isBidReady) {
                            ListenerBinder.bind(
                                ad,
                                RewardedAdCallback(
                                    crackleNewAdListener,
                                    ad,
                                    a,
                                    this@ZZS5,
                                ),
                                ForwardingUserRewardListener(
                                    crackleUserRewardListener
                                ),
                                ad
                            )
                            ad.showFromBid()
                            return@runOnMainThread
                        } else {
                            isRewardedAdCalled.set(false)
                            ad.clearVideoCache()
                            CrackleMediationManager.logSspException(
                                "RwdAdNotReadyInRwdInt?${ad.isBidReady}&ad=$ad",
                                sspInfo()
                            )
                        }
                    } catch (t: Throwable) {
                        isRewardedAdCalled.set(false)
                        CrackleMediationManager.logSspException(t.stackTraceToString(), sspInfo())
                    }
                } else if (ad !is List<*>) {
                    CrackleMediationManager.logSspException("UnsupportedShowInRwdInt?$ad", sspInfo())
                } else {
                    try {
                        if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                            val handler = ad[0] as MBSplashHandler
                            val token = ad[1] as String
                            if (handler.isReady(token)) {
                                CrackleMediationManager.showFullScreenAd(
                                    activity,
                                    getName(),
                                    null,
                                    AppOpenSplashLoadAction(
                                        handler,
                                        token,
                                        a,
                                        crackleNewAdListener,
                                        this@ZZS5,
                                        crackleUserRewardListener,
                                    )
                                )
                                return@runOnMainThread
                            } else {
                                isAppOpenAdCalled.set(false)
                                handler.onDestroy()
                                CrackleMediationManager.logSspException("AOAdNotReadyInRwdInt?$handler&ad=$ad", sspInfo())
                            }
                        } else {
                            CrackleMediationManager.logSspException("UnsupportedShowInRwdInt?$ad", sspInfo())
                        }
                    } catch (t: Throwable) {
                        isAppOpenAdCalled.set(false)
                        CrackleMediationManager.logSspException(t.stackTraceToString(), sspInfo())
                    }
                }
            } catch (t: Throwable) {
                reportError(t.stackTraceToString())
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    internal fun updateUserInfo() {
        updateMediationInfo()
        updateMuteState()
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        val binder = crackleNativeAdViewBinder
        try {
            val campaign = ad.ad
            val adLoader = ad.adLoader as MBBidNativeHandler
            if (campaign is Campaign) {
                val parent = FrameLayout(context)
                parent.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                val preView = LayoutInflater.from(context).inflate(binder.layoutResourceId, null)
                val choice = MBAdChoice(context)
                choice.setCampaign(campaign)
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.TOP or Gravity.END
                choice.layoutParams = params
                if (binder.mediaContentViewGroupId != -1) {
                    try {
                        val media = preView.findViewById<FrameLayout>(binder.mediaContentViewGroupId)
                        if (campaign.videoLength != 0) {
                            val mb = MBMediaView(context)
                            mb.setNativeAd(campaign)
                            media?.removeAllViews()
                            media?.addView(mb)
                        } else if (campaign.imageUrl.isNotEmpty()) {
                            val mb = ImageView(context)
                            getImageBitmap(mb, campaign.imageUrl)
                            media.removeAllViews()
                            media.addView(mb)
                        } else if (campaign.bigDrawable != null) {
                            val mb = ImageView(context)
                            mb.setImageDrawable(campaign.bigDrawable)
                            media.removeAllViews()
                            media.addView(mb)
                        }
                        adLoader.registerView(media, campaign)
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                }

                if (binder.iconImageViewId != -1) {
                    try {
                        val icon = preView.findViewById<ImageView>(binder.iconImageViewId)
                        if (campaign.iconUrl.isNotEmpty()) {
                            getImageBitmap(icon, campaign.iconUrl)
                            adLoader.registerView(parent, campaign)
                        } else if (campaign.iconDrawable != null) {
                            icon.setImageDrawable(campaign.iconDrawable)
                            adLoader.registerView(parent, campaign)
                        } else {
                            icon.visibility = View.GONE
                        }
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                }

                if (binder.starRatingContentViewGroupId != -1) {
                    try {
                        val stars = preView.findViewById<ViewGroup>(binder.starRatingContentViewGroupId)
                        if (campaign.rating.toFloat() in 3.0f..5.0f) {
                            val myRatingBar = RatingBar(context, null, android.R.attr.ratingBarStyleSmall)
                            myRatingBar.numStars = 5
                            myRatingBar.rating = campaign.rating.toFloat()
                            stars.removeAllViews()
                            stars.addView(myRatingBar)
                            adLoader.registerView(stars, campaign)
                        } else {
                            stars.visibility = View.INVISIBLE
                        }
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                }

                if (binder.headlineTextViewId != -1) {
                    try {
                        val headline = preView.findViewById<TextView>(binder.headlineTextViewId)
                        if (campaign.appName.isEmpty()) {
                            headline.visibility = View.INVISIBLE
                        } else {
                            headline.text = campaign.appName
                            adLoader.registerView(headline, campaign)
                        }
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                }

                if (binder.bodyTextViewId != -1) {
                    try {
                        val body = preView.findViewById<TextView>(binder.bodyTextViewId)
                        if (campaign.appDesc.isEmpty()) {
                            body.visibility = View.INVISIBLE
                        } else {
                            body.text = campaign.appDesc
                            adLoader.registerView(body, campaign)
                        }
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                }

                if (binder.callToActionButtonId != -1) {
                    try {
                        val wow = preView.findViewById<View>(binder.callToActionButtonId)
                        if (wow !is TextView && !campaign.adCall.isNullOrEmpty()) {
                            adLoader.registerView(wow, campaign)
                        } else if (wow is TextView && !campaign.adCall.isNullOrEmpty()) {
                            wow.text = campaign.adCall
                            adLoader.registerView(wow, campaign)
                        } else {
                            wow.visibility = View.INVISIBLE
                        }
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                }

                if (binder.advertiserTextViewId != -1) {
                    try {
                        val advertiser = preView.findViewById<TextView>(binder.advertiserTextViewId)
                        advertiser.visibility = View.INVISIBLE
                    } catch (t: Throwable) {
                        reportError(t.stackTraceToString())
                    }
                }

                parent.removeAllViews()
                parent.addView(preView)
                parent.addView(choice)
                choice.bringToFront()
                return parent
            }
        } catch (t: Throwable) {
            reportError(t.stackTraceToString())
        }
        return FrameLayout(context)
    }

    override fun canPassKeyValueInReporting(): Int = 0

    override fun canSetFloorPriceProgrammatically(): Boolean = true

    override fun isAdAttributionEnabled(): Boolean = true

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = true

    override fun isBidSupported(): Boolean = true

    override fun isCachingSupported(): Boolean = true

    override fun isCompatibleWithPublisher(): Boolean = true

    override fun isCrackleTestAdSupported(): Boolean = false

    override fun isInitRequired(): Boolean = true

    override fun isNativeAdSupported(): Boolean = true

    override fun registerWebView(webView: WebView) {}

    companion object {

        private val instance = ZZS5()

        internal val isInterstitialAdCalled = AtomicBoolean(false)

        internal val isRewardedAdCalled = AtomicBoolean(false)

        internal val isAppOpenAdCalled = AtomicBoolean(false)

        @Keep
        fun getInstance(): ZZS5 = instance
    }
}
