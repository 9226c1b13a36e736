/*
 * Declares what every adapter exposes to the engine: capability flags, init, one load method per
 * ad format, bidding, show and destroy methods, plus WebView registration and app volume. No load
 * or bid method returns a value; results arrive later through the listener or callback passed in.
 * Full-screen ad handles given to show and destroy are plain Objects, so each adapter picks and
 * casts its own type; native ads are the exception and travel as CrackleNativeAd. Kotlin callers
 * pass ordinary lambdas for onDone and onRevenue, which Java sees as Function0 and Function1
 * returning Unit.
 */
package tech.jalvalor.core_sdk.ssp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder;
import tech.jalvalor.core_sdk.core.AdFormat;
import tech.jalvalor.core_sdk.core.AdLoadCallback;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener;
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener;

/**
 * A network adapter (SSP) the mediation engine drives. Written in Java so that Kotlin callers may
 * read its getters both as properties ({@code ssp.name}, {@code ssp.isBidSupported}) and as calls.
 * {@code onDone} runs when the ad is shown or has finished, {@code onRevenue} gets each paid value.
 */
public interface SSP {
    String getName();

    String getSdkVersion();

    String getAdapterVersion();

    boolean isInitRequired();

    boolean isCompatibleWithPublisher();

    boolean isAdAttributionEnabled();

    boolean isNativeAdSupported();

    boolean isInterstitialSupported();

    boolean isAppOpenSupported();

    boolean isRewardedSupported();

    boolean isRewardedInterstitialSupported();

    boolean isCrackleTestAdSupported();

    boolean isCachingSupported();

    boolean isBidSupported();

    /**
     * This is not a get or is name, so Kotlin sees it only as the call
     * canSetFloorPriceProgrammatically(), never as a property; the same holds for
     * canPassKeyValueInReporting.
     */
    boolean canSetFloorPriceProgrammatically();

    /** 0: no key-values in reporting; 1 or 2: the key set the network takes. */
    int canPassKeyValueInReporting();

    /**
     * Unlike the other is-flags, this one takes a format, so one adapter can accept some formats
     * and refuse others.
     */
    boolean isBannerAdSupported(AdFormat adFormat);

    /**
     * The load and bid methods take addOnAdUnits maps keyed by this same AdFormat type.
     */
    boolean isAddOnAdUnitIdSupported(AdFormat adFormat);

    /**
     * Completion is signalled through onDone, not a return value, so init may finish after the
     * call returns. initDelay is an int, while the load timeouts are longs.
     */
    void init(Context context, String appKey, String classPath, int initDelay, String crackleId,
              Function0<Unit> onDone);

    /**
     * The formats arrive as a list, and addOnAdUnits maps each AdFormat to a Pair of a String and
     * a Double. This listener's onAdLoaded hands back a CrackleAd, not an eCpm.
     */
    void loadBannerAd(Context context, String adUnitId, List<AdFormat> adFormat,
                      CrackleNewAdViewAdListener listener, Function0<Unit> onDone,
                      Function1<? super Double, Unit> onRevenue, double price, Object extras,
                      Map<AdFormat, Pair<String, Double>> addOnAdUnits, long requestTimeout,
                      long refreshInterval, Bundle bundle, int priority, long loadTimeout,
                      boolean shouldAutoRefresh, String placement, String sessionTag,
                      boolean isDebug, boolean useTest);

    /**
     * It takes the same parameters as loadBannerAd in the same order, plus scriptContent between
     * placement and sessionTag.
     */
    void loadUnifiedAd(Context context, String adUnitId, List<AdFormat> adFormat,
                       CrackleNewAdViewAdListener listener, Function0<Unit> onDone,
                       Function1<? super Double, Unit> onRevenue, double price, Object extras,
                       Map<AdFormat, Pair<String, Double>> addOnAdUnits, long requestTimeout,
                       long refreshInterval, Bundle bundle, int priority, long loadTimeout,
                       boolean shouldAutoRefresh, String placement, String scriptContent,
                       String sessionTag, boolean isDebug, boolean useTest);

    /**
     * It is narrower than the banner loads: it takes no format list, no addOnAdUnits and no
     * shouldAutoRefresh, but it keeps sessionTag.
     */
    void loadNativeAd(Context context, String adUnitId, CrackleNewAdViewAdListener listener,
                      Function0<Unit> onDone, Function1<? super Double, Unit> onRevenue,
                      double price, Object extras, long requestTimeout, long refreshInterval,
                      Bundle bundle, int priority, long loadTimeout, String placement,
                      String sessionTag, boolean isDebug, boolean useTest);

    /**
     * The four full-screen loads share one parameter list: a CrackleNewAdListener and
     * addOnAdUnits, with no sessionTag or shouldAutoRefresh. Only the method chosen names the
     * format.
     */
    void loadInterstitialAd(Context context, String adUnitId, CrackleNewAdListener listener,
                            Function0<Unit> onDone, Function1<? super Double, Unit> onRevenue,
                            double price, Object extras,
                            Map<AdFormat, Pair<String, Double>> addOnAdUnits,
                            long requestTimeout, long refreshInterval, Bundle bundle,
                            int priority, long loadTimeout, String placement, boolean isDebug,
                            boolean useTest);

    void loadAppOpenAd(Context context, String adUnitId, CrackleNewAdListener listener,
                       Function0<Unit> onDone, Function1<? super Double, Unit> onRevenue,
                       double price, Object extras, Map<AdFormat, Pair<String, Double>> addOnAdUnits,
                       long requestTimeout, long refreshInterval, Bundle bundle, int priority,
                       long loadTimeout, String placement, boolean isDebug, boolean useTest);

    void loadRewardedAd(Context context, String adUnitId, CrackleNewAdListener listener,
                        Function0<Unit> onDone, Function1<? super Double, Unit> onRevenue,
                        double price, Object extras, Map<AdFormat, Pair<String, Double>> addOnAdUnits,
                        long requestTimeout, long refreshInterval, Bundle bundle, int priority,
                        long loadTimeout, String placement, boolean isDebug, boolean useTest);

    void loadRewardedInterstitialAd(Context context, String adUnitId, CrackleNewAdListener listener,
                                    Function0<Unit> onDone, Function1<? super Double, Unit> onRevenue,
                                    double price, Object extras,
                                    Map<AdFormat, Pair<String, Double>> addOnAdUnits,
                                    long requestTimeout, long refreshInterval, Bundle bundle,
                                    int priority, long loadTimeout, String placement,
                                    boolean isDebug, boolean useTest);

    /**
     * Unlike the loads, it takes a single AdFormat and one timeout. Its result reaches the caller
     * only through listener.
     */
    void getBid(Context context, String adUnitId, AdFormat adFormat, double price,
                Map<AdFormat, Pair<String, Double>> addOnAdUnits, long timeout, boolean isDebug,
                String placement, AdLoadCallback listener);

    /**
     * Both listener kinds are passed. CrackleAdListener has no onAdImpression, so an impression
     * can be reported only on crackleNewAdListener.
     */
    void showInterstitialAd(Activity activity, Object ad, CrackleAdListener crackleAdListener,
                            CrackleNewAdListener crackleNewAdListener, Function0<Unit> onDone,
                            Function1<? super Double, Unit> onRevenue, int priority);

    void showAppOpenAd(Activity activity, Object ad, CrackleAdListener crackleAdListener,
                       CrackleNewAdListener crackleNewAdListener, Function0<Unit> onDone,
                       Function1<? super Double, Unit> onRevenue, int priority);

    /**
     * The reward listener is a fun interface, so a Kotlin caller may pass a lambda that takes the
     * CrackleReward.
     */
    void showRewardedAd(Activity activity, Object ad, CrackleAdListener crackleAdListener,
                        CrackleNewAdListener crackleNewAdListener,
                        CrackleUserRewardListener crackleUserRewardListener, Function0<Unit> onDone,
                        Function1<? super Double, Unit> onRevenue, int priority);

    void showRewardedInterstitialAd(Activity activity, Object ad, CrackleAdListener crackleAdListener,
                                    CrackleNewAdListener crackleNewAdListener,
                                    CrackleUserRewardListener crackleUserRewardListener,
                                    Function0<Unit> onDone,
                                    Function1<? super Double, Unit> onRevenue, int priority);

    /**
     * This one takes a binder, while showMaxNativeAd takes the built views, the media view and a
     * container. Both return a ViewGroup.
     */
    ViewGroup showNativeAd(Context context, CrackleNativeAd ad, CrackleNativeAdViewBinder binder);

    ViewGroup showMaxNativeAd(Context context, CrackleNativeAd ad, View mainView, ViewGroup container,
                              View mediaView, List<View> clickableViews);

    /**
     * Every destroy method takes an untyped Object, as the show methods do, except
     * destroyNativeAd, which takes a CrackleNativeAd.
     */
    void destroyBannerAd(Object ad);

    void destroyNativeAd(CrackleNativeAd ad);

    void destroyInterstitialAd(Object ad);

    void destroyAppOpenAd(Object ad);

    void destroyRewardedAd(Object ad);

    void destroyRewardedInterstitialAd(Object ad);

    void registerWebView(WebView webView);

    void setAppVolume(Context context, double volume);
}
