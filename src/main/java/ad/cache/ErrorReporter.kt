/*
 * Queues error reports and launches a coroutine to send them. reportError returns at once when the
 * config disables error logging. Otherwise it builds a query-style string of device, memory and
 * thread data plus the request body, wraps it with the message and request details in an
 * ErrorReportEntry, adds that to pendingReports and launches ReportSender on Utils.scope.
 */
package ad.cache

import android.content.Context
import android.os.Build
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.core.ErrorReportEntry

object ErrorReporter {

    /**
     * CopyOnWriteArraySet lets any thread add entries while another iterates, and as a set it does
     * not add an entry equal to one already queued.
     */
    @JvmField
    val pendingReports = CopyOnWriteArraySet<ErrorReportEntry>()

    /**
     * Builds a NetworkMonitor for the context with a PrefetchLauncher made from the same context
     * and 1, and does not keep a reference to it.
     */
    fun start(context: Context) {
        NetworkMonitor(context, PrefetchLauncher(context, 1))
    }

    fun reportError(
        errorMessage: String,
        type: String,
        errorCode: String = "",
        requestBody: String = "",
        requestHeaders: String = "",
        requestParams: String = "",
        requestEndpoint: String = ""
    ) {
        if (!Utils.config.errorLogEnabled) return
        // Every field is prefixed by "&", so the string starts with "&apiLevel=", and values are
        // appended without encoding. If building throws, requestBody alone is used.
        val body = try {
            buildString {
                append("&apiLevel=").append(Build.VERSION.SDK_INT)
                append("&osVersion=").append(Build.VERSION.RELEASE)
                append("&manufacturer=").append(Build.MANUFACTURER)
                append("&brand=").append(Build.BRAND)
                append("&model=").append(Build.MODEL)
                append("&device=").append(Build.DEVICE)
                append("&hardware=").append(Build.HARDWARE)
                append("&product=").append(Build.PRODUCT)
                append("&memoryMax=").append(Runtime.getRuntime().maxMemory())
                append("&memoryTotal=").append(Runtime.getRuntime().totalMemory())
                append("&memoryFree=").append(Runtime.getRuntime().freeMemory())
                append("&availableProcessors=").append(Runtime.getRuntime().availableProcessors())
                append("&threadCountActive=").append(Thread.activeCount())
                append("&country=").append(Utils.defaultTag.get())
                append("&requestBody=").append(requestBody)
            }
        } catch (e: Throwable) {
            requestBody
        }
        try {
            // reports about the log endpoint itself are not queued again
            if (requestEndpoint != "https://logs.example/logger/v1/saveAdFailLog") {
                val internalTypes = listOf(
                    "UncaughtExceptionHandler_EXCEPTION",
                    "SSP_NOT_ADDED_DUE_TO_VERSION_MISMATCH",
                    "RESPONSE_DECRYPT_ERROR"
                )
                // Messages longer than 60000 characters keep only their first 60000.
                val truncatedError = errorMessage.take(60000)
                val packageName = Utils.packageName.get().ifEmpty { "unknown" }
                val version = (if (type in internalTypes) "" else "0.") + "1.2.7"
                // Becomes the string "true" or "false" depending on whether Utils.config.q is
                // non-zero.
                val networkConnected = (Utils.config.q != 0L).toString()
                val statsData = AdStatsTracker.statsData.uid
                pendingReports.add(
                    ErrorReportEntry(
                        truncatedError,
                        errorCode,
                        packageName,
                        version,
                        type,
                        networkConnected,
                        statsData,
                        body,
                        requestHeaders,
                        requestParams,
                        requestEndpoint
                    )
                )
            }
            // Returns without launching the sender only when nothing is queued, for example when
            // this report targeted the log endpoint and the queue was already empty.
            if (pendingReports.isEmpty()) return
        } catch (e: Throwable) {
            // failures while queueing are ignored; sending is still attempted
        }
        // Also reached after a caught exception, so the sender is launched even if queueing
        // failed.
        Utils.scope.launch(block = ReportSender())
    }
}
