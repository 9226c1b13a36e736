/*
 * Holds an ad's CPM, width, height, expiry, dpName and optional configParams JSON.
 */
package tech.jalvalor.altenia.data

import androidx.annotation.Keep

import kotlinx.serialization.json.JsonObject

@Keep
data class AdData(
    val cpm: Double,
    val width: Int,
    val height: Int,
    val expiry: Int,
    val dpName: String,
    val configParams: JsonObject?
)
