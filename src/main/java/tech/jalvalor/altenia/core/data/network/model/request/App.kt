package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The host app's package name and version name (null when the package has none). */
@Serializable
@Keep
data class App(
    val bundle: String,
    val version: String?
)
