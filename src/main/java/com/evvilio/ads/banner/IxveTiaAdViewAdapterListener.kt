/*
 * Declares the banner and MREC load callbacks, which AdViewDataListener implements by calling the
 * matching MAX method and turning errors into MaxAdapterError.
 */
package com.evvilio.ads.banner

import android.os.Bundle
import android.view.View
import com.evvilio.adapter.listener.IxveTiaAdapterError

/** Receives the events of one banner / MREC load. */
interface IxveTiaAdViewAdapterListener {
    fun onAdViewAdLoaded(adView: View)

    fun onAdViewAdLoaded(adView: View, extraInfo: Bundle?)

    fun onAdViewAdLoadFailed(error: IxveTiaAdapterError)

    fun onAdViewAdDisplayed()

    fun onAdViewAdClicked()

    fun onAdViewAdHidden()
}
