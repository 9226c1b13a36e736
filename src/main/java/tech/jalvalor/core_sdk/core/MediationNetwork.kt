package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/** The mediation host the SDK runs inside. */
@Keep
enum class MediationNetwork {
    Max,
    IronSource
}
