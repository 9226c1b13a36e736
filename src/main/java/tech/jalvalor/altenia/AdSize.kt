package tech.jalvalor.altenia

import androidx.annotation.Keep

/** One banner size the publisher accepts, in dp. */
@Keep
data class AdSize(
    val width: Int,
    val height: Int
)
