package ads.bidding

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.altenia.ads.CrackleRtbRewardedAd

// Saves the rendering params under the rewarded ad's config key (as AdMarkupSaveLambda does for
// the interstitial)
internal class RewardedParamsBlock(
    private val ad: CrackleRtbRewardedAd,
    private val params: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[ad.configKey] = params
    }
}
