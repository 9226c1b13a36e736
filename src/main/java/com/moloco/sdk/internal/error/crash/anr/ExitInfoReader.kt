/*
 * Each ApplicationExitInfo becomes an ExitRecord whose trace stream is opened only when that
 * record's openTraceStream closure is invoked, so traces are read only for records a caller
 * inspects. The sdkIntProvider parameter lets tests set the version that the level-30 gate sees.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.InputStream

/**
 * Reads historical process exit reasons via [ActivityManager.getHistoricalProcessExitReasons]
 * (API 30+). Returns an empty list below API 30 and swallows any API failure.
 */
internal class ExitInfoReader(
    private val context: Context,
    private val sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT },
) : Advertiser {

    override fun getExitReasons(max: Int): List<Advertiser.ExitRecord> = if (sdkIntProvider() < 30) {
        emptyList()
    } else {
        try {
            getHistoricalExitInfo(max)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun getHistoricalExitInfo(max: Int): List<Advertiser.ExitRecord> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()
        // A null package name asks for this app's own records, pid 0 means every pid, and max caps
        // how many records come back.
        return am.getHistoricalProcessExitReasons(null, 0, max).map { info ->
            Advertiser.ExitRecord(
                reason = info.reason,
                timestamp = info.timestamp,
                importance = info.importance,
                description = info.description,
                openTraceStream = { getTraceStream(info) },
            )
        }
    }

    @Suppress("SwallowedException")
    private fun getTraceStream(info: ApplicationExitInfo): InputStream? = try {
        info.traceInputStream
    } catch (_: Throwable) {
        null
    }
}
