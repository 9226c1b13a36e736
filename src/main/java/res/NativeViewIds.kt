package res

import tech.jalvalor.core_sdk.R

/** The view ids of the native ad layouts in [LayoutIds]. */
object NativeViewIds {
    val headline = R.id.headline
    val body = R.id.body
    val advertiser = R.id.advertiser
    val icon = R.id.icon
    val media = R.id.media
    val starRating = R.id.starRating
    val options = R.id.options
    val callToAction = R.id.callToAction
}
