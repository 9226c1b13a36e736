package ad.cache

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.ErrorReportEntry
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * Sends the queued error reports (ErrorReporter.pendingReports) to the log server, one request
 * each. A report leaves the queue when it is taken for sending, so two senders never send the same
 * one; a report whose request fails goes back to wait for the next send.
 */
internal class ReportSender : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (report in ErrorReporter.pendingReports) {
            if (!ErrorReporter.pendingReports.remove(report)) continue
            val response = ApiClient.request(
                url = "https://logs.example/logger/v1/saveAdFailLog",
                method = "POST",
                headers = mapOf(
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                    "Connection" to "close",
                    "requestId" to "sdk_request"
                ),
                body = JSONObject(ConfigFetcher2.json.encodeToString(ErrorReportEntry.serializer(), report))
            )
            if (response.data == null) ErrorReporter.pendingReports.add(report)
        }
    }
}
