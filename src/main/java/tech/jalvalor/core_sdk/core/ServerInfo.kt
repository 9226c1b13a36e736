package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * Times, in milliseconds, kept from the server config exchange. No hand-written serializer
 * describes it, so the class and element names are the Kotlin ones.
 */
@Serializable
data class ServerInfo(
    val lastClickTime: Long = 0L,
    val lastFetchTime: Long = 0L,
    val nextFetchTime: Long = 0L
)
