package com.ixvetia.tech

import android.os.Bundle
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters

/**
 * Fixed values, not taken from the MAX request: empty ids, bundles and bid response, testing off,
 * consent granted, not do-not-sell, not age-restricted.
 */
class AppLovinAdapterResponseParameters : IxveTiaAdapterResponseParameters {
    override fun getThirdPartyAdPlacementId(): String {
        return ""
    }

    override fun getAdUnitId(): String {
        return ""
    }

    override fun getServerParameters(): Bundle {
        return Bundle()
    }

    override fun getLocalExtraParameters(): Map<String, Any> {
        return emptyMap()
    }

    override fun getCustomParameters(): Bundle {
        return Bundle()
    }

    override fun isTesting(): Boolean {
        return false
    }

    override fun hasUserConsent(): Boolean? {
        return true
    }

    override fun isDoNotSell(): Boolean? {
        return  false
    }

    override fun isAgeRestrictedUser(): Boolean? {
        return false
    }

    override fun getBidResponse(): String {
        return ""
    }

    override fun getConsentString(): String {
        return ""
    }
}
