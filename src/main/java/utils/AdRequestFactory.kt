package utils

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.admanager.AdManagerAdRequest

/** Plain Google requests for the IxveTia SDK's banner path and its Ad Manager ("GAM") units. */
object AdRequestFactory {

    fun createAdRequest(context: Context): AdRequest {
        return AdRequest.Builder().build()
    }

    /** The placement id, when there is one, goes with the request as the custom targeting "placement_id". */
    fun createGamRequest(context: Context, placementId: String?): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        if (placementId != null) {
            builder.addCustomTargeting("placement_id", placementId)
        }
        return builder.build()
    }
}
