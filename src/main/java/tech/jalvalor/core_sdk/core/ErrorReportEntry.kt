package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One queued error report. The wire names are the property names, and every element is required.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.i4")
data class ErrorReportEntry(
    val errorMsg: String,
    val errorCode: String,
    val adId: String,
    val version: String,
    val type: String,
    val isGetDataPresent: String,
    val userId: String,
    val requestBody: String,
    val requestHeaders: String,
    val requestParams: String,
    val requestEndpoint: String
)
