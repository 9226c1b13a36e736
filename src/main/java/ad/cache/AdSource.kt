package ad.cache

import tech.jalvalor.core_sdk.ssp.SSP

/**
 * One SSP of a bid round or waterfall, with the price (floor) it is asked at.
 */
data class AdSource(val ssp: SSP, val price: Double)
