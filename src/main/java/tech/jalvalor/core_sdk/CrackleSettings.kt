package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * Privacy and delivery settings the app sets before loading ads; the network adapters read them
 * on init and on each load. A null value means the app has not said.
 */
@Keep
object CrackleSettings {
    var isTestAdEnabled: Boolean? = null
    var isChildUser: Boolean? = null
    var isVideoMuted: Boolean? = null
    var doNotTrackStatus: Boolean? = null
    var gdprConsent: Boolean? = null
    var gdprConsentString: String? = null

    fun setMuteVideo(mute: Boolean) {
        isVideoMuted = mute
    }
}
