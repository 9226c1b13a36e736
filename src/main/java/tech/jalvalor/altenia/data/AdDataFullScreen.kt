/*
 * Holds a full-screen ad's CPM, its cur string and optional configParams JSON.
 */
package tech.jalvalor.altenia.data

import androidx.annotation.Keep

import kotlinx.serialization.json.JsonObject

@Keep
data class AdDataFullScreen(
    val cpm: Double,
    val cur: String,
    val configParams: JsonObject?
)
