package com.ixvetia.tech

import android.os.Bundle
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters

/**
 * Fixed values, not taken from the MAX request: empty ids, bundles and bid response, testing off,
 * not age-restricted. Consent and do-not-sell are the MAX request's [privacy] answers (null, not
 * known, without one).
 */
class AppLovinAdapterResponseParameters(
    private val privacy: MaxAdapterParameters? = null
) : IxveTiaAdapterResponseParameters {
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
        return privacy?.hasUserConsent()
    }

    override fun isDoNotSell(): Boolean? {
        return  privacy?.isDoNotSell()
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
