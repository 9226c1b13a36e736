package tech.jalvalor.altenia

import androidx.annotation.Keep

/** An error reported to the AlteNia ad listeners; ads.util.AdErrorCode holds the SDK's own. */
@Keep
data class AdError(
    val code: Int,
    val message: String
)
