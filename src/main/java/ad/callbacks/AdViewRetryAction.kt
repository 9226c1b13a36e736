package ad.callbacks

import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdUnitConfig

/** Helper lambda — makes the ad view request an ad for the config. */
internal class AdViewRetryAction(val view: CrackleAdView, val adConfig: AdUnitConfig, val placementId: String) : () -> Unit { override fun invoke() { view.requestAd(adConfig, placementId) } }
