/*
 * One requested banner size, listed among a Banner's formats.
 */
package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class BannerFormat(
    val w: Int,
    val h: Int
)
