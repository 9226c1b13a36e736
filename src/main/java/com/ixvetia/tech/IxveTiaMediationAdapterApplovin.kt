/*
 * Connects AppLovin MAX mediation requests to IxveTia loaders, one loader type per ad format.
 * Initialization must run on the main thread and moves the shared IxveTiaSdkStateManager state
 * forward with compareAndSet, so only the first caller checks the required classes and then marks
 * the SDK ready or killed. Interstitial and rewarded loaders are kept by ad unit id, because the
 * later show call must find the loader its load call created. Load therefore has to come before
 * show for the same ad unit. Banner and native loaders are built per request and are not kept.
 */
package com.ixvetia.tech

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.MaxSignalProvider
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.evvilio.network.ApiUtils
import com.evvilio.tapmindsads.SDKState
import com.evvilio.tapmindsads.IxveTiaSdkStateManager

/**
 * MAX mediation adapter that hands each interstitial, rewarded, ad view and native request to its
 * own IxveTia loader, with initialization guarded by the shared IxveTiaSdkStateManager state.
 */
class IxveTiaMediationAdapterApplovin(appLovinSdk: AppLovinSdk) : MediationAdapterBase(appLovinSdk), MaxInterstitialAdapter,
    MaxRewardedAdapter, MaxAdViewAdapter, MaxNativeAdAdapter, MaxSignalProvider {

    private val TAG: String = "IxveTiaAdapter"
    private val TAG1: String = "IxveTiaAdapterApplovin"
    /**
     * Used only by initialize, to send error reports with a code string, the host package name and
     * a version string.
     */
    private val apiUtils = ApiUtils()
    /**
     * Keyed by adUnitId. Loading the same unit again replaces the earlier loader, so
     * showInterstitialAd reaches only the latest one.
     */
    private val interstitialLoaders = mutableMapOf<String, AppLovinInterstitialCustomEventLoader>()
    /**
     * Keyed by adUnitId like interstitialLoaders. A new load for the same unit overwrites the
     * entry put by the previous load.
     */
    private  var rewardLoader = mutableMapOf<String, AppLovinRewardedCustomEventLoader>()

    override fun collectSignal(
        maxAdapterSignalCollectionParameters: MaxAdapterSignalCollectionParameters?,
        activity: Activity?,
        callback: MaxSignalCollectionListener?
    ) {

    }

    override fun getAdapterVersion(): String {
        return "1.0.0"
    }

    override fun getSdkVersion(): String {
        return "1.0.0"
    }

    override fun initialize(
        maxAdapterInitializationParameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: OnCompletionListener?
    ) {
        // When called off the main thread, the same call is posted to the main looper and this
        // invocation returns. The posted call then passes this check and runs the state logic
        // below. The error report is sent from the calling thread before returning.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-run on the main thread
            Handler(Looper.getMainLooper()).post(Runnable {
                initialize(
                    maxAdapterInitializationParameters,
                    activity,
                    onCompletionListener
                )
            })
            val packageName: String = GeoProviderAppLovin.getAppInfo(activity).packageName
            apiUtils.callErrorAPI("CFG-015", packageName,"2.1.16")

            return
        }

        // Only a caller that finds UNINITIALIZED moves the state to INITIALIZING and continues.
        // For example, if two calls overlap, the first sets INITIALIZING and the second fails the
        // compareAndSet.
        val state = IxveTiaSdkStateManager.sdkState
        val UNINITIALIZED = SDKState.UNINITIALIZED
        val INITIALIZING = SDKState.INITIALIZING
        if (!state.compareAndSet(UNINITIALIZED, INITIALIZING)) {
            // The compareAndSet failed, so this reads the state that another call has already set.
            // READY or INITIALIZING gives success right away, even though another call may still
            // be initializing. Any other state gives failure, with that state in the message.
            val current = IxveTiaSdkStateManager.sdkState.get()
            if (current == SDKState.READY || current == SDKState.INITIALIZING) {
                onCompletionListener?.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                    null
                )
            } else {
                onCompletionListener?.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                    "SDK state: $current"
                )
            }
            return
        }

        // Every IxveTia class the adapter depends on must be on the classpath
        val requiredClasses = listOf(
            "com.evvilio.adapter.EvviLioMediationAdapter",
            "com.evvilio.admob.AdMobManager"
        )

        // Each name is resolved with Class.forName, and any throwable counts as missing. For
        // example, if only the second class cannot be loaded, the list holds one name and
        // initialization fails.
        val missingClasses = requiredClasses.filter { className ->
            runCatching { Class.forName(className) }.isFailure
        }

        if (missingClasses.isNotEmpty()) {
            // The state is killed before the listener is told, so later initialize calls take the
            // compareAndSet-failed branch.
            IxveTiaSdkStateManager.kill()
            onCompletionListener?.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                "IxveTia classes missing"
            )

            val packageName: String = GeoProviderAppLovin.getAppInfo(activity).packageName
            apiUtils.callErrorAPI("CFG-014", packageName,"2.1.16")
            return
        }

        // If ready() throws, the state is killed and the failure carries the exception message, or
        // a fixed text when the message is null.
        try {
            IxveTiaSdkStateManager.ready()
            onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
        } catch (e: Exception) {
            IxveTiaSdkStateManager.kill()
            onCompletionListener?.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                e.message ?: "Initialization failed"
            )
        }
    }

    override fun loadAdViewAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        maxAdFormat: MaxAdFormat,
        activity: Activity,
        maxAdViewAdapterListener: MaxAdViewAdapterListener
    ) {
        // A new banner loader is built for every request and not stored. MAX's listener is wrapped
        // in AdViewDataListener before it reaches the loader.
        val appLovinBannerCustomEventLoader = AppLovinBannerCustomEventLoader(
            maxAdapterResponseParameters,
            maxAdFormat,
            activity, AdViewDataListener(maxAdViewAdapterListener)
        )
        appLovinBannerCustomEventLoader.loadAdd()
    }

    override fun loadAppOpenAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity?,
        maxAppOpenAdapterListener: MaxAppOpenAdapterListener
    ) {

    }

    override fun loadInterstitialAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxInterstitialAdapterListener: MaxInterstitialAdapterListener
    ) {
        // With a null adUnitId, nothing is loaded and the listener receives no callback.
        val key = maxAdapterResponseParameters?.adUnitId
        if (key != null) {
            val loader =
                AppLovinInterstitialCustomEventLoader(maxAdapterResponseParameters, activity, maxInterstitialAdapterListener)
            interstitialLoaders[key] = loader
            loader.loadAd()
        }
    }

    override fun loadNativeAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxNativeAdapterListener: MaxNativeAdAdapterListener?
    ) {
        // Each request gets its loader from getInstance with that request's parameters and loads
        // at once. Nothing is kept here for a show step.
        AppLovinNativeCustomEventLoader.getInstance(maxAdapterResponseParameters, activity, maxNativeAdapterListener).loadAd()
    }

    override fun loadRewardedAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxRewardedAdapterListener: MaxRewardedAdapterListener?
    ) {
        // A non-null listener is required when adUnitId is present, because the !! throws a
        // NullPointerException otherwise.
        val key = maxAdapterResponseParameters?.adUnitId
        if (key != null) {
            val loader = AppLovinRewardedCustomEventLoader(maxAdapterResponseParameters, activity, maxRewardedAdapterListener!!)
            rewardLoader.put(key, loader)
            loader.loadAd()
        }
    }

    override fun onDestroy() {

    }

    override fun showAppOpenAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity?,
        maxAppOpenAdapterListener: MaxAppOpenAdapterListener
    ) {

    }

    override fun showInterstitialAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxInterstitialAdapterListener: MaxInterstitialAdapterListener?
    ) {
        // Show depends on the loader stored by loadInterstitialAd under the same adUnitId. A null
        // key or activity, or an unknown key, returns without showing anything. The loader stays
        // in the map after showing.
        val key = maxAdapterResponseParameters?.adUnitId
        if (key == null || activity == null) return

        val loader = interstitialLoaders[key]
        loader?.showAd(activity)
    }

    override fun showRewardedAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxRewardedAdapterListener: MaxRewardedAdapterListener?
    ) {
        val key = maxAdapterResponseParameters?.adUnitId
        // If a loader exists for the key, the activity must be non-null, because the !! on it
        // throws otherwise. An unknown key does nothing.
        if (key == null) return

        val loader = rewardLoader[key]
        loader?.showAd(activity!!)
    }

}
