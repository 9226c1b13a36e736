/*
 * Declares the native ad callbacks: onNativeAdLoaded accepts a null ad, and a click may arrive
 * with or without an extra-info Bundle.
 */
package com.evvilio.ads.native_

import android.os.Bundle
import com.evvilio.adapter.listener.IxveTiaAdapterError

/** Receives the events of one native load. */
interface IxveTiaNativeAdAdapterListener {
    fun onNativeAdLoaded(ad: IxveTiaNativeAd?, extraInfo: Bundle?)

    fun onNativeAdLoadFailed(error: IxveTiaAdapterError)

    fun onNativeAdDisplayed(extraInfo: Bundle?)

    fun onNativeAdClicked()

    fun onNativeAdClicked(extraInfo: Bundle?)
}
