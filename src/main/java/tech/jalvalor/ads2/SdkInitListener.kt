package tech.jalvalor.ads2

import com.mbridge.msdk.out.SDKInitStatusListener
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import util.DefaultRequest
import util.ErrorLogger
import util.QueryStringBuilder

/**
 * retryAttempt is fixed per instance. This listener only logs and never retries by itself.
 */
internal class SdkInitListener(
    private val initialized: AtomicBoolean,
    private val retryAttempt: Int,
    private val appKey: String,
    private val adapter: ZZS5,
) : SDKInitStatusListener {

    override fun onInitSuccess() {
        // The flag is set before the queued callbacks run, so they see initialization as done.
        // This method does not clear the list.
        initialized.set(true)
        DefaultRequest.callbacks.forEach {
            it.invoke()
        }
    }

    override fun onInitFail(errorMsg: String) {
        // Failures are logged only when retryAttempt is 5 or more. Earlier attempts fail silently.
        if (retryAttempt >= 5) {
            val message = "init:" +
                "errorMessage=$errorMsg&" +
                "appKey=${appKey}&" +
                "pubKey=${DefaultRequest.pubKey}&" +
                "retryAttempt=$retryAttempt"
            ErrorLogger.log(
                adapter,
                QueryStringBuilder.append(adapter, StringBuilder("ssp=s"), "&core=1.2.7&sv="),
                "&av=1.2.7.0",
                CrackleMediationManager,
                message
            )
        }
    }

}
