package com.evvilio.network

/**
 * What a loader knows about the app and the request; the body of the bid request (sent as JSON by
 * the Gson converter).
 */
data class AdRequestPayload(
    val appName: String,
    val placementName: String,
    val versionName: String,
    val adFormat: String,
    val country: String,
    val packageName: String,
    val adapterName: String,
    val sdkVersion: String,
    val versionCode: String,
    val adPartner: String,
    val placementFlag: Boolean,
    val isDebuggable: Boolean
)

/** The bid request body is the payload. */
typealias AdRequest = AdRequestPayload
