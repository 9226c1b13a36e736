package com.evvilio.tapmindsads

/** The life cycle of the IxveTia SDK, held by IxveTiaSdkStateManager; KILLED when its start failed. */
enum class SDKState {
    UNINITIALIZED,
    INITIALIZING,
    READY,
    KILLED
}
