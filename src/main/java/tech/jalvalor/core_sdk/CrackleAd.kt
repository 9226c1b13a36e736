package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** A loaded ad as the app sees it: its eCPM and, for banners, its size in dp. */
@Keep
class CrackleAd(val eCpm: Double, var width: Int, var height: Int)
