/*
 * Declares the interstitial callbacks that AppLovinInterstitialCustomEventLoader implements: it
 * reports the load result to MAX only once, racing a timeout, and passes display, click and hide
 * on unchanged.
 */
package com.evvilio.ads.interstitial

import android.os.Bundle
import com.evvilio.adapter.listener.IxveTiaAdapterError

/** Receives the events of one interstitial load and show. */
interface IxveTiaInterstitialAdapterListener {
    fun onInterstitialAdLoaded()

    fun onInterstitialAdLoaded(extraInfo: Bundle?)

    fun onInterstitialAdLoadFailed(error: IxveTiaAdapterError)

    fun onInterstitialAdDisplayed()

    fun onInterstitialAdDisplayFailed(error: IxveTiaAdapterError)

    fun onInterstitialAdClicked()

    fun onInterstitialAdHidden()
}
