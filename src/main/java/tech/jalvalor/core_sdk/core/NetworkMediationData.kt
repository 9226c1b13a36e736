package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * What the mediation host tells one network adapter about itself (its request agent, or the
 * mediation name), stored per SSP under "<sspId>_ra".
 */
@Keep
class NetworkMediationData(val network: MediationNetwork, val value: String) {
    companion object {
        /** SSPs whose floor prices are rounded to the host's price buckets (the Ad Manager adapters). */
        val roundingSsps = setOf("3", "20", "23")
    }
}
