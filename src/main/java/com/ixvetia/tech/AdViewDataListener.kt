/*
 * Adapts IxveTia banner callbacks to the MAX banner listener of one load. Each method calls the
 * same-named MAX method with the same arguments, except a load failure, which is rebuilt as a
 * MaxAdapterError.
 */
package com.ixvetia.tech

import android.os.Bundle
import android.view.View
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener

/** Passes the IxveTia banner events on to the MAX listener. */
class AdViewDataListener(private val maxAdViewAdapterListener: MaxAdViewAdapterListener) :
    IxveTiaAdViewAdapterListener {

    override fun onAdViewAdLoaded(adView: View) {
        maxAdViewAdapterListener.onAdViewAdLoaded(adView)
    }

    override fun onAdViewAdLoaded(adView: View, extraInfo: Bundle?) {
        maxAdViewAdapterListener.onAdViewAdLoaded(adView, extraInfo)
    }

    /**
     * Only the error code and message reach MAX; the third-party code and message of the
     * IxveTiaAdapterError are dropped here.
     */
    override fun onAdViewAdLoadFailed(error: IxveTiaAdapterError) {
        maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError(error.errorCode, error.errorMessage))
    }

    override fun onAdViewAdDisplayed() {
        maxAdViewAdapterListener.onAdViewAdDisplayed()
    }

    override fun onAdViewAdClicked() {
        maxAdViewAdapterListener.onAdViewAdClicked()
    }

    override fun onAdViewAdHidden() {
        maxAdViewAdapterListener.onAdViewAdHidden()
    }
}
