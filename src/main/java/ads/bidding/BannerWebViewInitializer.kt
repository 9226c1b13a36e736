/*
 * Writes the ad markup into the config preferences DataStore under the banner view's
 * mrecVideoConfig key. If there is no context, nothing is written. Cancellation is rethrown so the
 * coroutine still stops, and other errors are dropped.
 */
package ads.bidding

import androidx.datastore.preferences.core.edit
import kotlin.coroutines.cancellation.CancellationException
import config.configDataStore
import tech.jalvalor.altenia.ads.CrackleRtbBannerView

internal class BannerWebViewInitializer(
    private val view: CrackleRtbBannerView,
    private val adm: String
) {
    suspend fun initialize() {
        try {
            val dataStore = view.context?.configDataStore ?: return
            dataStore.edit { editor ->
                editor[view.mrecVideoConfig] = adm
            }
        } catch (e: CancellationException) {
            throw e
        }catch (e:Throwable){}
    }
}
