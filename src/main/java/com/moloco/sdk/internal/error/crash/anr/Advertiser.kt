package com.moloco.sdk.internal.error.crash.anr

import java.io.InputStream

/** Tells how this app's processes ended before (ApplicationExitInfo), newest first. */
internal interface Advertiser {
    fun getExitReasons(max: Int): List<ExitRecord>

    /** One exit; [openTraceStream] opens its ANR trace, or gives null when there is none. */
    data class ExitRecord(
        val reason: Int,
        val timestamp: Long,
        val importance: Int,
        val description: String?,
        val openTraceStream: () -> InputStream?,
    )
}
