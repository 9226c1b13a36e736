package com.evvilio.network

/** Why a call to the IxveTia server failed: the HTTP status (0 when no answer came) and a message. */
data class AdError(val code: Int, val message: String)
