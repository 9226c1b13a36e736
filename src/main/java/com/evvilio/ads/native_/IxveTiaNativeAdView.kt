package com.evvilio.ads.native_

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The host's native ad container: a FrameLayout whose only child is [mainView], a vertical
 * LinearLayout holding the icon, title, advertiser, body and call-to-action views.
 */
class IxveTiaNativeAdView(context: Context) : FrameLayout(context) {
    val mainView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val iconView = ImageView(context)
    val titleView = TextView(context)
    val advertiserView = TextView(context)
    val bodyView = TextView(context)
    val callToActionView = Button(context)

    init {
        mainView.addView(iconView)
        mainView.addView(titleView)
        mainView.addView(advertiserView)
        mainView.addView(bodyView)
        mainView.addView(callToActionView)
        addView(mainView)
    }
}
