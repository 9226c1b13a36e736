package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** One entry of an error-log batch (BidApiService.sendErrorLogs). */
@Serializable
@Keep
data class ErrorLog(
    val bidId: String,
    val appId: String,
    val errMsg: String,
    val dpName: String
)
