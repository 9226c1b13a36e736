package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** A per-process random id and the IAB TCF consent string. */
@Serializable
@Keep
data class User(
    val buyeruid: String,
    var consent: String
)
