package tech.jalvalor.core_sdk.ads.nativeads

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.annotation.Keep

/**
 * A native ad loaded by one SSP, handed to the host app and back to that SSP for showing and
 * destroying.
 *
 * @param ad The SSP's own native ad object (for example the network's NativeAd or Campaign).
 * @param name Id of the SSP that loaded the ad ("1", "3", "5", ...); it is the key in the SSP map.
 * @param adLoader The network object that loaded the ad and is needed to register or release
 * it, when the network has one.
 */
@Keep
class CrackleNativeAd(
    val ad: Any,
    val name: String,
    val adLoader: Any? = null,
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val starRating: Double?,
    val store: String?,
    val advertiser: String?,
    val iconUri: Uri?,
    val iconDrawable: Drawable?,
    val mainImageUri: Uri?,
    val mainImageDrawable: Drawable?,
    val mediaView: View?,
    val optionsView: View? = null,
    val isVideo: Boolean?
)
