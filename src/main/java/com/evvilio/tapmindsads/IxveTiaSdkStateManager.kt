package com.evvilio.tapmindsads

import java.util.concurrent.atomic.AtomicReference

/** Holds the SDK's state, shared by every adapter instance. */
object IxveTiaSdkStateManager {
    val sdkState: AtomicReference<SDKState> = AtomicReference(SDKState.UNINITIALIZED)

    fun ready() {
        sdkState.set(SDKState.READY)
    }

    fun kill() {
        sdkState.set(SDKState.KILLED)
    }
}
