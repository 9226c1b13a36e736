package com.evvilio.network

/** Holds the payload of the latest request; a loader stores it right before it calls the EvviLio core. */
object AdRequestPayloadHolder {
    @Volatile
    var payload: AdRequestPayload? = null
        private set

    fun setPlayLoad(payload: AdRequestPayload) {
        this.payload = payload
    }
}
