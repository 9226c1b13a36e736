/*
 * Holds one cached ad: its ssp, ad unit config, ad object, expiry time, request id, format, add-on
 * flag and optional in-house info.
 */
package ad.cache

import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2 as InHouseAd

data class CacheAd(
    val ssp: String,
    val adUnitInfo: AdUnitConfig,
    val ad: Any,
    val expiryTime: Long,
    val crackleAd: CrackleAd,
    val inHouseInfo: InHouseAd?,
    val adRequestId: String,
    val adFormat: AdFormat,
    val isAddOnFormat: Boolean
)
