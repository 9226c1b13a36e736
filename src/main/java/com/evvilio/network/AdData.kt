package com.evvilio.network

/**
 * The answer to a bid request (read by Gson): the ids the event reports carry, and in [data] the
 * Google units that may serve the request, best first.
 */
data class AdData(
    val appId: String?,
    val placementId: String?,
    val requestId: String?,
    val versionId: String?,
    val data: List<DataItem>?
)
