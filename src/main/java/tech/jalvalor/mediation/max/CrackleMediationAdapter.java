/*
 * Bridges the AppLovin MAX mediation SDK to the Crackle ad SDK for banner, MREC and leader views,
 * and for interstitial, rewarded, app-open and native ads. Each load method runs the same path: it
 * sets the Crackle mediation mode and pushes consent flags and per-network mediation data through
 * updateUserAndMediationInfo. It then builds the Crackle ad object, wires its listener to the MAX
 * listener, and applies the server values (sfp, test mode, country) before calling loadAd. The
 * Crackle objects live in instance fields, so the later show methods and onDestroy act on whatever
 * the last load stored. Nearly every step catches Throwable and passes the stack trace to
 * CrackleMediationManager.logSspException instead of letting it reach the host app.
 */
package tech.jalvalor.mediation.max;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.impl.mediation.MaxRewardImpl;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxAppOpenAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.ads.UnityAds;
import com.unity3d.mediation.LevelPlay;
import com.vungle.ads.VungleAds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tech.jalvalor.core_sdk.AdSize;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.CrackleAd;
import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.CrackleSettings;
import tech.jalvalor.core_sdk.ads.CrackleAdLoader;
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd;
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd;
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleMaxNativeAdView;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd;
import tech.jalvalor.core_sdk.core.CrackleMediationManager;
import tech.jalvalor.core_sdk.core.MediationNetwork;
import tech.jalvalor.core_sdk.core.NetworkMediationData;
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener;

/**
 * One instance holds at most one ad of each kind. A second load of the same kind overwrites the
 * field, so show and destroy then act on the newest object only.
 */
@Keep
public class CrackleMediationAdapter extends MediationAdapterBase implements
        MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter,
        MaxNativeAdAdapter, MaxAppOpenAdapter {
    /**
     * Passed as the second argument of the initialization completion callback in initialize.
     */
    private static final String DOMAIN_NAME = "crackle";
    /**
     * Assigned by loadInterstitialAd and read by showInterstitialAd. onDestroy releases it and
     * resets it to null.
     */
    @Nullable
    private CrackleInterstitialAd crackleInterstitialAd;
    /**
     * Assigned by loadRewardedAd and read by showRewardedAd. onDestroy releases it and resets it
     * to null.
     */
    @Nullable
    private CrackleRewardedAd crackleRewardedAd;
    /**
     * Assigned by loadAppOpenAd and read by showAppOpenAd. onDestroy releases it and resets it to
     * null.
     */
    @Nullable
    private CrackleAppOpenAd crackleAppOpenAd;
    /**
     * Native loader built by loadNativeAd. onDestroy destroys it and resets it to null.
     */
    @Nullable
    private CrackleAdLoader crackleAdLoader;
    /**
     * A fresh view is made on each loadAdViewAd. Its listener reads this field back when the load
     * succeeds, so it sees whichever view is stored at that moment.
     */
    @Nullable
    private CrackleMediationAdView crackleAdView;

    /**
     * The SDK instance is only handed up to MediationAdapterBase.
     */
    public CrackleMediationAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    /**
     * Wraps a Crackle native ad in a MaxNativeAd. The icon comes from a ready drawable if there is
     * one. For ads named "5" or "12" the icon URI is fetched into a drawable, blocking for up to
     * two seconds. Any other ad passes the URI through. If building throws, an empty ad of the
     * local subclass is returned, so the caller still gets a non-null ad that hooks
     * prepareForInteraction.
     */
    private MaxNativeAd convertToMaxAd(final Context context, final CrackleNativeAd nativeAd) {
        // Local subclass so prepareForInteraction can capture context and nativeAd. It then hands
        // the views MAX rendered over to the Crackle SDK.
        class CrackleMaxNativeAd extends MaxNativeAd {
            public CrackleMaxNativeAd(MaxNativeAd.Builder builder) {
                super(builder);
            }

            @Override
            public boolean prepareForInteraction(final List clickableViews,
                                                 final ViewGroup container) {
                // Base registration runs first on every path, including the early return for name
                // "1".
                super.prepareForInteraction(clickableViews, container);

                try {
                    // An ad named "1" needs nothing beyond the base registration. A null name
                    // throws here and lands in the catch below.
                    if (nativeAd.getName().equals("1")) {
                        return true;
                    } else if (SetsKt.setOf("3", "14", "16", "17", "18", "19").contains(nativeAd.getName())) {
                        if (container instanceof MaxNativeAdView) {
                            MaxNativeAdView maxNativeAdView = (MaxNativeAdView) container;
                            View mainView = maxNativeAdView.getMainView();
                            // Detached first so the main view is no longer a direct child of the
                            // container when it is handed to the new wrapper view, which is then
                            // added in its place.
                            maxNativeAdView.removeView(mainView);

                            // Built in a fixed order: icon, title, advertiser, body, call to
                            // action. A getter that returns null adds null to the list.
                            List<View> views = new ArrayList<>();
                            views.add(maxNativeAdView.getIconImageView());
                            views.add(maxNativeAdView.getTitleTextView());
                            views.add(maxNativeAdView.getAdvertiserTextView());
                            views.add(maxNativeAdView.getBodyTextView());
                            views.add(maxNativeAdView.getCallToActionButton());

                            maxNativeAdView.addView(new CrackleMaxNativeAdView(context,
                                    nativeAd,
                                    mainView,
                                    container,
                                    getMediaView(),
                                    views
                            ));
                        } else {
                            // Without a MaxNativeAdView there is no main view to swap, so null is
                            // passed. The new view is only constructed against the container and
                            // is not added anywhere by this code.
                            new CrackleMaxNativeAdView(context,
                                    nativeAd,
                                    null,
                                    container,
                                    getMediaView(),
                                    clickableViews
                            );
                        }
                    } else {
                        // Adds the media view to the list MAX passed in, changing the caller's
                        // list, before the Crackle view takes that list as its clickable views.
                        clickableViews.add(getMediaView());
                        new CrackleMaxNativeAdView(context,
                                nativeAd,
                                null,
                                container,
                                getMediaView(),
                                clickableViews
                        );
                    }
                } catch (Throwable th) {
                    // Failures are logged, not rethrown, and the method still reports success
                    // below.
                    CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
                }

                // Returns true on every path, including after a logged failure.
                return true;
            }
        }

        try {
            // Set in one of three ways below; null means the ad shows no icon.
            MaxNativeAd.MaxNativeAdImage iconDrawable;

            if (nativeAd.getIconDrawable() != null) {
                iconDrawable = new MaxNativeAd.MaxNativeAdImage(nativeAd.getIconDrawable());
            } else if (CollectionsKt.listOf("5", "12").contains(nativeAd.getName())) {
                try {
                    // createDrawableFuture comes from MediationAdapterBase. get blocks the calling
                    // thread for at most two seconds. A timeout raises TimeoutException, which the
                    // catch turns into a null icon instead of failing the whole ad.
                    Drawable drawable = (Drawable) createDrawableFuture(String.valueOf(nativeAd.getIconUri()),
                            context.getResources()).get(2L, TimeUnit.SECONDS);
                    iconDrawable = drawable != null ? new MaxNativeAd.MaxNativeAdImage(drawable) : null;
                } catch (Throwable th) {
                    CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
                    iconDrawable = null;
                }
            } else {
                iconDrawable = new MaxNativeAd.MaxNativeAdImage(nativeAd.getIconUri());
            }

            MaxNativeAd.MaxNativeAdImage mainImage;
            // The main image prefers a ready drawable and otherwise uses the URI. Unlike the icon,
            // it is never fetched here.
            if (nativeAd.getMainImageDrawable() != null) {
                mainImage = new MaxNativeAd.MaxNativeAdImage(nativeAd.getMainImageDrawable());
            } else {
                mainImage = new MaxNativeAd.MaxNativeAdImage(nativeAd.getMainImageUri());
            }

            // The advertiser falls back to the store text when getAdvertiser is null. For example,
            // a null advertiser and a store of "Play" give "Play".
            MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                    .setAdFormat(MaxAdFormat.NATIVE)
                    .setTitle(nativeAd.getHeadline())
                    .setAdvertiser(nativeAd.getAdvertiser() != null ? nativeAd.getAdvertiser() : nativeAd.getStore())
                    .setBody(nativeAd.getBody())
                    .setCallToAction(nativeAd.getCallToAction())
                    .setIcon(iconDrawable)
                    .setMediaView(nativeAd.getMediaView())
                    .setOptionsView(nativeAd.getOptionsView())
                    .setMainImage(mainImage)
                    .setStarRating(nativeAd.getStarRating());

            return new CrackleMaxNativeAd(builder);
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            // The fallback carries no assets, but prepareForInteraction still runs its name-based
            // logic on it.
            return new CrackleMaxNativeAd(new MaxNativeAd.Builder());
        }
    }

    /**
     * Returns the screen width in dp, truncated by the int cast. For example, 1080 px at density
     * 2.75 gives 392.7, returned as 392. From API 30 the pixel width comes from the current window
     * bounds. Below that it comes from DisplayMetrics.widthPixels, which is also the fallback when
     * the window call throws.
     */
    public static int getFullScreenWidth(Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int widthPixels;
            if (Build.VERSION.SDK_INT >= 30) {
                widthPixels = windowManager.getCurrentWindowMetrics().getBounds().width();
            } else {
                widthPixels = metrics.widthPixels;
            }
            return (int) (widthPixels / metrics.density);
        } catch (Throwable e) {
            // Fallback recomputes from DisplayMetrics alone, skipping the WindowManager path that
            // threw.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return (int) (metrics.widthPixels / metrics.density);
        }
    }

    /**
     * Reads the four custom server keys, each with a default when absent: country "", fp "0",
     * adaptive "", test "false". Every value stays a string; callers parse fp and test themselves.
     */
    private ServerParams getServerParams(final @NonNull Bundle bundle) {
        return new ServerParams(
                bundle.getString("country", ""),
                bundle.getString("fp", "0"),
                bundle.getString("adaptive", ""),
                bundle.getString("test", "false")
        );
    }

    // Packs each dotted segment into two decimal digits; returns 0 if the version can't be parsed.
    private long getVersionCode(String versionString) {
        long versionCode = 0;
        try {
            String[] parts = versionString.replaceAll("[^0-9.]", "").split("\\.");
            for (String part : parts) {
                int segment;
                // The test is on the running value, not the segment index. A segment longer than
                // two digits is cut to its first two only after a nonzero value exists, so
                // "8.1.123" gives 80112. A leading "123.4" is parsed whole and gives 12304.
                if (versionCode != 0 && part.length() > 2) {
                    segment = Integer.parseInt(part.substring(0, 2));
                } else {
                    segment = part.isEmpty() ? 0 : Integer.parseInt(part);
                }
                versionCode = versionCode * 100 + segment;
            }
            return versionCode;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Stores "MAX~~~" plus the AppLovin SDK version under "6_ra". A failure is swallowed so the
     * next setter in updateUserAndMediationInfo still runs.
     */
    private void setDtMediationData() {
        try {
            NetworkMediationData data = new NetworkMediationData(MediationNetwork.Max,
                    "MAX~~~" + AppLovinSdk.VERSION);
            CrackleMediationManager.INSTANCE.setNetworkMediationData("6_ra", data);
        } catch (Throwable ignored) {
        }
    }


    /**
     * Stores the same mediationTag() value from MediationAdapterBase under six keys. The keys are
     * the names in prepareForInteraction's set with "_ra" appended. All six share one try, so a
     * throw on one key skips the keys after it.
     */
    private void setGmaMediationData() {
        try {
            CrackleMediationManager.INSTANCE.setNetworkMediationData("3_ra", new NetworkMediationData(
                    MediationNetwork.Max, mediationTag()));
            CrackleMediationManager.INSTANCE.setNetworkMediationData("14_ra", new NetworkMediationData(
                    MediationNetwork.Max, mediationTag()));
            CrackleMediationManager.INSTANCE.setNetworkMediationData("16_ra", new NetworkMediationData(
                    MediationNetwork.Max, mediationTag()));
            CrackleMediationManager.INSTANCE.setNetworkMediationData("17_ra", new NetworkMediationData(
                    MediationNetwork.Max, mediationTag()));
            CrackleMediationManager.INSTANCE.setNetworkMediationData("18_ra", new NetworkMediationData(
                    MediationNetwork.Max, mediationTag()));
            CrackleMediationManager.INSTANCE.setNetworkMediationData("19_ra", new NetworkMediationData(
                    MediationNetwork.Max, mediationTag()));
        } catch (Throwable ignored) {
        }
    }

    private void setIsMediationData() {
        try {
            String sdkVersion = (String) LevelPlay.class.getMethod("getSdkVersion").invoke(null);
            if (sdkVersion != null) {
                String mediationVersion =
                        "MAX" + getVersionCode(sdkVersion + ".0") + "SDK" + AppLovinSdk.VERSION_CODE;
                CrackleMediationManager.INSTANCE.setNetworkMediationData(
                        "2_ra", new NetworkMediationData(MediationNetwork.Max, mediationVersion)
                );
                CrackleMediationManager.INSTANCE.setNetworkMediationData(
                        "9_ra", new NetworkMediationData(MediationNetwork.Max, mediationVersion)
                );
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores one fixed string under the two keys whose names, "5" and "12", also get the icon
     * fetch in convertToMaxAd.
     */
    private void setMintegralMediationData() {
        try {
            CrackleMediationManager.INSTANCE.setNetworkMediationData("5_ra", new NetworkMediationData(
                    MediationNetwork.Max, "Y+H6DFttYrPQYcI9+F2F+F5/Hv=="));
            CrackleMediationManager.INSTANCE.setNetworkMediationData("12_ra", new NetworkMediationData(
                    MediationNetwork.Max, "Y+H6DFttYrPQYcI9+F2F+F5/Hv=="));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the static field named version declared on UnityAds; setAccessible lets this work even
     * if the field is private. The stored value is "MAX~~~", the AppLovin version, "~~~", then
     * that version with ".0" appended. A missing field throws NoSuchFieldException, and nothing is
     * stored.
     */
    private void setUnityMediationData() {
        try {
            Field versionField = UnityAds.class.getDeclaredField("version");
            versionField.setAccessible(true);
            String unityAdsVersion = (String) versionField.get(null);

            NetworkMediationData data = new NetworkMediationData(MediationNetwork.Max,
                    "MAX~~~" + AppLovinSdk.VERSION + "~~~" + unityAdsVersion + ".0");
            CrackleMediationManager.INSTANCE.setNetworkMediationData("4_ra", data);
        } catch (Throwable ignored) {
        }
    }

    private void setVungleMediationData() {
        try {
            Object result = VungleAds.class.getMethod("getSdkVersion").invoke(null);
            if (!(result instanceof String)) {
                return;
            }

            String sdkVersion = (String) result;
            if (sdkVersion.isEmpty()) {
                return;
            }

            CrackleMediationManager.INSTANCE.setNetworkMediationData(
                    "11_ra",
                    new NetworkMediationData(MediationNetwork.Max, sdkVersion + ".0")
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs in initialize and at the start of every load. Each network setter and each consent
     * field has its own try, so one failing step does not stop the rest. A null consent value is
     * skipped rather than cleared.
     */
    private void updateUserAndMediationInfo(final MaxAdapterParameters parameters) {
        setIsMediationData();
        setMintegralMediationData();
        setDtMediationData();
        setUnityMediationData();
        setGmaMediationData();
        setVungleMediationData();

        try {
            // MAX's do-not-sell flag is forwarded as Crackle's do-not-track status.
            Boolean value = parameters.isDoNotSell();
            if (value != null) {
                CrackleSettings.INSTANCE.setDoNotTrackStatus(value);
            }
        } catch (Throwable ignored) {
        }

        try {
            Boolean value = parameters.hasUserConsent();
            if (value != null) {
                CrackleSettings.INSTANCE.setGdprConsent(value);
            }
        } catch (Throwable ignored) {
        }

        try {
            String value = parameters.getConsentString();
            if (value != null) {
                CrackleSettings.INSTANCE.setGdprConsentString(value);
            }
        } catch (Throwable ignored) {
        }

        try {
            Bundle bundle = parameters.getServerParameters();
            // Mute is changed only when the server bundle carries is_muted. A null bundle throws
            // into the catch and leaves mute untouched.
            if (bundle.containsKey("is_muted")) {
                CrackleSettings.INSTANCE.setMuteVideo(bundle.getBoolean("is_muted"));
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public String getAdapterVersion() {
        // The same version text is repeated in the av= part of every log tag in this class.
        return "1.2.7.2";
    }

    @Override
    public String getSdkVersion() {
        // Reported as a fixed string, not read from the Crackle SDK.
        return "1.2.7";
    }

    /**
     * Creates a new Crackle view on each call. A recognised adaptive server value wins and sizes
     * the ad to the full screen width in dp. Otherwise the MAX format picks BANNER, RECTANGLE or
     * LEADERBOARD. Any other format fails with INVALID_CONFIGURATION before a listener is attached
     * or a load starts.
     */
    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters parameters,
                             final MaxAdFormat adFormat,
                             final Activity activity,
                             final MaxAdViewAdapterListener listener) {
        try {
            CrackleMediationManager.INSTANCE.setMediationMode("1");
            updateUserAndMediationInfo(parameters);

            final Context context = activity != null ?
                    activity.getApplicationContext() : getApplicationContext();
            ServerParams serverParams = getServerParams(parameters.getCustomParameters());
            final Context finalContext = context;
            crackleAdView = new CrackleMediationAdView(finalContext);

            String adaptiveType = serverParams.getAdaptiveType();
            // A missing adaptive key arrives as "" and falls to the format-based default. For
            // example, "anchored" on a 392 dp-wide screen gives AnchoredAdaptive(392) whatever
            // adFormat is.
            switch (adaptiveType) {
                case "large_anchored":
                    crackleAdView.setAdSizes(new AdSize.LargeAnchoredAdaptive(getFullScreenWidth(context)));
                    break;
                case "anchored":
                    crackleAdView.setAdSizes(new AdSize.AnchoredAdaptive(getFullScreenWidth(context)));
                    break;
                case "inline":
                    crackleAdView.setAdSizes(new AdSize.InlineAdaptive(getFullScreenWidth(context)));
                    break;
                default:
                    if (adFormat == MaxAdFormat.BANNER) {
                        crackleAdView.setAdSizes(AdSize.BANNER.INSTANCE);
                    } else if (adFormat == MaxAdFormat.MREC) {
                        crackleAdView.setAdSizes(AdSize.RECTANGLE.INSTANCE);
                    } else if (adFormat == MaxAdFormat.LEADER) {
                        crackleAdView.setAdSizes(AdSize.LEADERBOARD.INSTANCE);
                    } else {
                        listener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                        // Returns without loading, so no further callback comes for this request.
                        return;
                    }
                    break;
            }

            crackleAdView.setListener(new CrackleNewAdViewAdListener() {
                @Override
                public void onAdLoaded(CrackleAd crackleAd) {
                    // Reads the field when the callback fires, then gives MAX the view before any
                    // resize.
                    View adView = crackleAdView.getView();
                    listener.onAdViewAdLoaded(adView);
                    try {
                        // post queues the resize to run later on the view's thread, after
                        // onAdViewAdLoaded has returned. A throw while posting is logged, but the
                        // loaded event has already gone to MAX.
                        adView.post(() -> {
                            try {
                                // Ad size arrives in dp and is converted to pixels. For example,
                                // 320 x 50 at density 2.0 becomes 640 x 100.
                                int adWidth = AppLovinSdkUtils.dpToPx(finalContext, crackleAd.getWidth());
                                int adHeight = AppLovinSdkUtils.dpToPx(finalContext, crackleAd.getHeight());

                                ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
                                // A view that has no parent yet may have no layout params, so
                                // fresh ones are created with the ad's size.
                                if (layoutParams == null) {
                                    layoutParams = new ViewGroup.LayoutParams(adWidth, adHeight);
                                } else {
                                    layoutParams.width = adWidth;
                                    layoutParams.height = adHeight;
                                }
                                adView.setLayoutParams(layoutParams);
                            } catch (Throwable th) {
                                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
                            }
                        });
                    } catch (Throwable th) {
                        CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
                    }
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // Every Crackle load error is reported to MAX as NO_FILL, whatever the
                    // AdsError says.
                    listener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdClicked() {
                    listener.onAdViewAdClicked();
                }

                @Override
                public void onAdImpression() {
                }
            });

            try {
                // fp arrives as a whole-number string and is divided by 100. "25" gives 0.25 and
                // the default "0" gives 0.0. A decimal such as "2.5" fails parseInt, so sfp
                // receives 0.0 and the error is logged.
                double fp = Integer.parseInt(serverParams.getSampleRate()) / 100.0;
                crackleAdView.sfp(fp);
            } catch (Throwable th) {
                crackleAdView.sfp(0.0);
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            // Country is passed through as sent, or "" when the server omits it.
            CrackleMediationManager.INSTANCE.setCountryCode(finalContext, serverParams.getCountry());

            try {
                // parseBoolean ignores case and treats anything but "true" as false, including the
                // "false" default.
                boolean isTestAdEnabled = Boolean.parseBoolean(serverParams.getTestMode());
                if (isTestAdEnabled) {
                    crackleAdView.enableTestAd();
                }
            } catch (Throwable th) {
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            String adUnitId = parameters.getThirdPartyAdPlacementId();
            // With no placement ID the view loads with no ad unit set.
            if (adUnitId != null) {
                crackleAdView.setAdUnit(adUnitId);
            }

            crackleAdView.loadAd();
        } catch (Throwable th) {
            // A throw anywhere in setup is only logged; the MAX listener gets no callback for this
            // request.
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * Unlike the view load, the listener is attached before the server values are applied, and a
     * missing placement ID becomes "". Success, click, display, show failure and dismissal map
     * one-to-one onto the MAX app-open events.
     */
    @Override
    public void loadAppOpenAd(final @NonNull MaxAdapterResponseParameters parameters,
                              final @Nullable Activity activity,
                              final @NonNull MaxAppOpenAdapterListener listener) {
        try {
            CrackleMediationManager.INSTANCE.setMediationMode("1");
            updateUserAndMediationInfo(parameters);

            final Context context = activity != null ?
                    activity.getApplicationContext() : getApplicationContext();
            String placementId =
                    parameters.getThirdPartyAdPlacementId() != null ? parameters.getThirdPartyAdPlacementId() : "";
            crackleAppOpenAd = new CrackleAppOpenAd(context, placementId);

            crackleAppOpenAd.setListener(new CrackleNewAdListener() {
                @Override
                public void onAdLoaded(double cpm) {
                    listener.onAppOpenAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // Every load error is reported as NO_FILL.
                    listener.onAppOpenAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdClicked() {
                    listener.onAppOpenAdClicked();
                }

                @Override
                public void onAdDisplayed() {
                    listener.onAppOpenAdDisplayed();
                }

                @Override
                public void onAdFailedToShow(AdsError adsError) {
                    // MAX hears about the failure first; the Crackle message is then logged with
                    // an "APO" prefix.
                    listener.onAppOpenAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                    CrackleMediationManager.INSTANCE.logSspException("APO ad failed to show:" + adsError.getMessage(), "adapter=s1&av=1.2.7.2");
                }

                @Override
                public void onAdDismissed() {
                    // Dismissal maps to MAX's hidden event.
                    listener.onAppOpenAdHidden();
                }

                @Override
                public void onAdImpression() {
                }
            });

            ServerParams serverParams = getServerParams(parameters.getCustomParameters());

            try {
                double fp = Integer.parseInt(serverParams.getSampleRate()) / 100.0;
                crackleAppOpenAd.sfp(fp);
            } catch (Throwable th) {
                crackleAppOpenAd.sfp(0.0);
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            try {
                boolean isTestAdEnabled = Boolean.parseBoolean(serverParams.getTestMode());
                if (isTestAdEnabled) {
                    crackleAppOpenAd.enableTestAd();
                }
            } catch (Throwable th) {
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            CrackleMediationManager.INSTANCE.setCountryCode(context, serverParams.getCountry());
            crackleAppOpenAd.loadAd();
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * Same sequence as loadAppOpenAd with a CrackleInterstitialAd. The stored object is what
     * showInterstitialAd later checks and shows.
     */
    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters,
                                   final Activity activity,
                                   final MaxInterstitialAdapterListener listener) {
        try {
            CrackleMediationManager.INSTANCE.setMediationMode("1");
            updateUserAndMediationInfo(parameters);

            final Context context = activity != null ?
                    activity.getApplicationContext() : getApplicationContext();
            String placementId =
                    parameters.getThirdPartyAdPlacementId() != null ? parameters.getThirdPartyAdPlacementId() : "";
            crackleInterstitialAd = new CrackleInterstitialAd(context, placementId);

            crackleInterstitialAd.setListener(new CrackleNewAdListener() {
                @Override
                public void onAdLoaded(double cpm) {
                    listener.onInterstitialAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // Every load error is reported as NO_FILL.
                    listener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdClicked() {
                    listener.onInterstitialAdClicked();
                }

                @Override
                public void onAdDisplayed() {
                    listener.onInterstitialAdDisplayed();
                }

                @Override
                public void onAdFailedToShow(AdsError adsError) {
                    listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                    // Logged with an "INT" prefix after MAX is told the show failed.
                    CrackleMediationManager.INSTANCE.logSspException("INT ad failed to show:" + adsError.getMessage(), "adapter=s1&av=1.2.7.2");
                }

                @Override
                public void onAdDismissed() {
                    listener.onInterstitialAdHidden();
                }

                @Override
                public void onAdImpression() {
                }
            });

            ServerParams serverParams = getServerParams(parameters.getCustomParameters());

            try {
                double fp = Integer.parseInt(serverParams.getSampleRate()) / 100.0;
                crackleInterstitialAd.sfp(fp);
            } catch (Throwable th) {
                crackleInterstitialAd.sfp(0.0);
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            try {
                boolean isTestAdEnabled = Boolean.parseBoolean(serverParams.getTestMode());
                if (isTestAdEnabled) {
                    crackleInterstitialAd.enableTestAd();
                }
            } catch (Throwable th) {
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            CrackleMediationManager.INSTANCE.setCountryCode(context, serverParams.getCountry());
            crackleInterstitialAd.loadAd();
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * The loader reports success through the forNativeAd callback, not the listener's onAdLoaded,
     * which is left empty. Each loaded ad goes through convertToMaxAd with the chosen context and
     * is reported with null as the second argument. Load failure and click still come through the
     * listener.
     */
    @Override
    public void loadNativeAd(final MaxAdapterResponseParameters parameters,
                             final Activity activity,
                             final MaxNativeAdAdapterListener listener) {
        try {
            CrackleMediationManager.INSTANCE.setMediationMode("1");
            updateUserAndMediationInfo(parameters);

            final Context context = activity != null ?
                    activity.getApplicationContext() : getApplicationContext();
            String placementId =
                    parameters.getThirdPartyAdPlacementId() != null ? parameters.getThirdPartyAdPlacementId() : "";
            final Context finalContext = context;
            crackleAdLoader = new CrackleAdLoader.Builder(context, placementId)
                    .forNativeAd(nativeAd -> {
                        // The delivered ad is cast to CrackleNativeAd before conversion. The
                        // lambda returns null as the value the callback expects.
                        listener.onNativeAdLoaded(convertToMaxAd(finalContext, (CrackleNativeAd) nativeAd), null);
                        return null;
                    })
                    .withCrackleListener(new CrackleNewAdViewAdListener() {
                        @Override
                        public void onAdLoaded(CrackleAd ad) {
                        }

                        @Override
                        public void onAdFailedToLoad(AdsError adsError) {
                            // Every load error is reported as NO_FILL.
                            listener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL);
                        }

                        @Override
                        public void onAdClicked() {
                            listener.onNativeAdClicked();
                        }

                        @Override
                        public void onAdImpression() {
                        }
                    })
                    .build();

            ServerParams serverParams = getServerParams(parameters.getCustomParameters());

            try {
                double fp = Integer.parseInt(serverParams.getSampleRate()) / 100.0;
                crackleAdLoader.sfp(fp);
            } catch (Throwable th) {
                crackleAdLoader.sfp(0.0);
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            try {
                boolean isTestAdEnabled = Boolean.parseBoolean(serverParams.getTestMode());
                if (isTestAdEnabled) {
                    crackleAdLoader.enableTestAd();
                }
            } catch (Throwable th) {
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            CrackleMediationManager.INSTANCE.setCountryCode(context, serverParams.getCountry());
            crackleAdLoader.loadAd();
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * Same sequence as loadInterstitialAd with a CrackleRewardedAd. It also registers a reward
     * listener, which MAX needs to grant the user's reward.
     */
    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters parameters,
                               final Activity activity,
                               final MaxRewardedAdapterListener listener) {
        try {
            CrackleMediationManager.INSTANCE.setMediationMode("1");
            updateUserAndMediationInfo(parameters);

            final Context context = activity != null ?
                    activity.getApplicationContext() : getApplicationContext();
            String placementId =
                    parameters.getThirdPartyAdPlacementId() != null ? parameters.getThirdPartyAdPlacementId() : "";
            crackleRewardedAd = new CrackleRewardedAd(context, placementId);

            crackleRewardedAd.setListener(new CrackleNewAdListener() {
                @Override
                public void onAdLoaded(double cpm) {
                    listener.onRewardedAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // Every load error is reported as NO_FILL.
                    listener.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdClicked() {
                    listener.onRewardedAdClicked();
                }

                @Override
                public void onAdDisplayed() {
                    listener.onRewardedAdDisplayed();
                }

                @Override
                public void onAdFailedToShow(AdsError adsError) {
                    listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                    // Logged with an "RWD" prefix after MAX is told the show failed.
                    CrackleMediationManager.INSTANCE.logSspException("RWD ad failed to show:" + adsError.getMessage(), "adapter=s1&av=1.2.7.2");
                }

                @Override
                public void onAdDismissed() {
                    listener.onRewardedAdHidden();
                }

                @Override
                public void onAdImpression() {
                }
            });

            // Each Crackle reward is forwarded as a MaxRewardImpl carrying the same amount and
            // type, separately from the dismissal event.
            crackleRewardedAd.setRewardedListener(reward ->
                    listener.onUserRewarded(MaxRewardImpl.create(reward.getAmount(), reward.getType())));

            ServerParams serverParams = getServerParams(parameters.getCustomParameters());
            try {
                double fp = Integer.parseInt(serverParams.getSampleRate()) / 100.0;
                crackleRewardedAd.sfp(fp);
            } catch (Throwable th) {
                crackleRewardedAd.sfp(0.0);
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            try {
                boolean isTestAdEnabled = Boolean.parseBoolean(serverParams.getTestMode());
                if (isTestAdEnabled) {
                    crackleRewardedAd.enableTestAd();
                }
            } catch (Throwable th) {
                CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
            }

            CrackleMediationManager.INSTANCE.setCountryCode(context, serverParams.getCountry());
            crackleRewardedAd.loadAd();
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * Frees each held object and resets its field to null, so a second call finds nothing left to
     * free. Views and the native loader use destroy; full-screen ads use releaseInstance. All
     * share one try, so a throw while freeing one object skips the ones after it.
     */
    @Override
    public void onDestroy() {
        try {
            if (crackleAdView != null) {
                crackleAdView.destroy();
                crackleAdView = null;
            }

            if (crackleInterstitialAd != null) {
                crackleInterstitialAd.releaseInstance();
                crackleInterstitialAd = null;
            }

            if (crackleRewardedAd != null) {
                crackleRewardedAd.releaseInstance();
                crackleRewardedAd = null;
            }

            if (crackleAppOpenAd != null) {
                crackleAppOpenAd.releaseInstance();
                crackleAppOpenAd = null;
            }

            if (crackleAdLoader != null) {
                crackleAdLoader.destroy();
                crackleAdLoader = null;
            }

        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * Shows only when an activity is given and the ad reports ready. Otherwise MAX gets
     * MISSING_ACTIVITY or AD_DISPLAY_FAILED and a log entry is written. Display, dismissal and
     * show-failure events then arrive through the listener set in loadAppOpenAd, not through the
     * listener passed here.
     */
    @Override
    public void showAppOpenAd(final @NonNull MaxAdapterResponseParameters parameters,
                              final @Nullable Activity activity,
                              final @NonNull MaxAppOpenAdapterListener listener) {
        try {
            if (activity == null) {
                CrackleMediationManager.INSTANCE.logSspException("APO ad not passing activity", "adapter=s1&av=1.2.7.2");
                listener.onAppOpenAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY);
                return;
            }

            if (crackleAppOpenAd.isReady()) {
                crackleAppOpenAd.showAd(activity);
            } else {
                CrackleMediationManager.INSTANCE.logSspException("APO ad not ready", "adapter=s1&av=1.2.7.2");
                listener.onAppOpenAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * The listener passed here is used only for the not-ready case. Later display events come from
     * the listener wired in loadInterstitialAd.
     */
    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters,
                                   final Activity activity,
                                   final MaxInterstitialAdapterListener listener) {
        try {
            if (crackleInterstitialAd.isReady()) {
                crackleInterstitialAd.showAd(activity);
            } else {
                CrackleMediationManager.INSTANCE.logSspException("INT ad not ready", "adapter=s1&av=1.2.7.2");
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * The listener passed here is used only for the not-ready case. Display, dismissal and reward
     * events come from the listeners wired in loadRewardedAd.
     */
    @Override
    public void showRewardedAd(final MaxAdapterResponseParameters parameters,
                               final Activity activity,
                               final MaxRewardedAdapterListener listener) {
        try {
            if (crackleRewardedAd.isReady()) {
                crackleRewardedAd.showAd(activity);
            } else {
                CrackleMediationManager.INSTANCE.logSspException("RWD ad not ready", "adapter=s1&av=1.2.7.2");
                listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * Reports success to MAX before any Crackle set-up, so the reported status never depends on
     * the Crackle SDK's own start-up. A throw after that point is only logged, since MAX has
     * already been told success. The callback given to CrackleSdk.initialize does nothing.
     */
    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters,
                           final Activity activity,
                           final OnCompletionListener listener) {
        try {
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, DOMAIN_NAME);
            CrackleMediationManager.INSTANCE.setMediationMode("1");
            updateUserAndMediationInfo(parameters);
            final Context context = activity != null ?
                    activity.getApplicationContext() : getApplicationContext();
            CrackleSdk.INSTANCE.initialize(context, () -> {
            });
        } catch (Throwable th) {
            CrackleMediationManager.INSTANCE.logSspException(Log.getStackTraceString(th), "adapter=s1&av=1.2.7.2");
        }
    }

    /**
     * Holds the four custom server values read by getServerParams. The fields are final and set
     * only in the constructor, and all stay raw strings for the load methods to parse.
     */
    public static class ServerParams {

        public final String country;
        /**
         * Holds the fp value; the load methods parse it as an int and divide by 100 before calling
         * sfp.
         */
        public final String sampleRate;
        /**
         * "large_anchored", "anchored" or "inline" picks an adaptive size; any other value defers
         * to the MAX ad format.
         */
        public final String adaptiveType;
        /**
         * Parsed with Boolean.parseBoolean, so only "true" in any case enables test ads.
         */
        public final String testMode;

        public ServerParams(String country,
                            String sampleRate,
                            String adaptiveType,
                            String testMode) {
            this.country = country;
            this.sampleRate = sampleRate;
            this.adaptiveType = adaptiveType;
            this.testMode = testMode;
        }

        public String getAdaptiveType() {
            return adaptiveType;
        }

        public String getCountry() {
            return country;
        }

        public String getSampleRate() {
            return sampleRate;
        }

        public String getTestMode() {
            return testMode;
        }
    }
}
