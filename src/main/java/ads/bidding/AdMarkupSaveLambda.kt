package ads.bidding

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.altenia.ads.CrackleRtbInterstitialAd

// Saves the config string under the ad's preference key
internal class AdMarkupSaveLambda(
    private val ad: CrackleRtbInterstitialAd,
    private val adMarkup: String
) : suspend (MutablePreferences) -> Unit {
    /**
     * DataStore applies this inside one edit transaction; the write is kept only if it returns
     * without throwing.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[ad.fsConfig] = adMarkup
    }
}
