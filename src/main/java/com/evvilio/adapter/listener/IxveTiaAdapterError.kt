package com.evvilio.adapter.listener

/**
 * An error reported to an IxveTia ad listener: a code and a message. The three-argument form keeps
 * the error type of [error] and records the mediated network's own code and message beside it.
 */
class IxveTiaAdapterError(
    val errorCode: Int,
    val errorMessage: String,
    val thirdPartyErrorCode: Int = 0,
    val thirdPartyErrorMessage: String = ""
) {

    constructor(error: IxveTiaAdapterError, thirdPartyErrorCode: Int, thirdPartyErrorMessage: String) :
            this(error.errorCode, error.errorMessage, thirdPartyErrorCode, thirdPartyErrorMessage)

    override fun toString(): String {
        return "IxveTiaAdapterError(errorCode=$errorCode, errorMessage=$errorMessage, " +
                "thirdPartyErrorCode=$thirdPartyErrorCode, thirdPartyErrorMessage=$thirdPartyErrorMessage)"
    }

    companion object {
        @JvmField val UNSPECIFIED = IxveTiaAdapterError(-5200, "Unspecified Error")
        @JvmField val NO_FILL = IxveTiaAdapterError(204, "No Fill")
        @JvmField val INVALID_CONFIGURATION = IxveTiaAdapterError(-5202, "Invalid Configuration")
        @JvmField val BAD_REQUEST = IxveTiaAdapterError(-5203, "Bad Request")
        @JvmField val AD_NOT_READY = IxveTiaAdapterError(-5205, "Ad Not Ready")
        @JvmField val NO_CONNECTION = IxveTiaAdapterError(-5207, "No Connection")
        @JvmField val INTERNAL_ERROR = IxveTiaAdapterError(-5209, "Internal Error")
        @JvmField val AD_DISPLAY_FAILED = IxveTiaAdapterError(-4205, "Ad Display Failed")
    }
}
