package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The first requested size and every requested size as a format. */
@Serializable
@Keep
data class Banner(
    val w: Int,
    val h: Int,
    val format: List<BannerFormat>
)
