/*
 * Deferred refresh: invoking it calls refreshAd on the captured view with the config and unit id
 * captured at construction.
 */
package ad.callbacks

import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView

class MediationRefreshAction(
    private val view: CrackleMediationAdView,
    private val adConfig: AdUnitConfig,
    private val adUnit: String
) : () -> Unit {
    override fun invoke() {
        view.refreshAd(adConfig, adUnit)
    }
}
