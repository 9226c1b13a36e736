package com.evvilio.tapmindsads

/**
 * The ad formats of the IxveTia SDK, compared by identity. [value] is the format's name in the
 * event reports and bid requests; [isAdViewAd] is true for the formats shown in a view.
 */
enum class IxveTiaAdFormat(val value: String, val isAdViewAd: Boolean) {
    BANNER("Banner", true),
    LEADER("Leader", true),
    MREC("MREC", true),
    INTERSTITIAL("Interstitial", false),
    REWARDED("Rewarded", false),
    NATIVE("Native", false)
}
