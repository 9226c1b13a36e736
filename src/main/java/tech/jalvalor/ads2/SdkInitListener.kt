/*
 * Handles the MBridge SDK init result. Success sets the shared flag, then runs each queued
 * DefaultRequest.initCallbacks entry. Failure is reported only once retryAttempt reaches 5.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.SDKInitStatusListener
import java.util.concurrent.atomic.AtomicBoolean
import support.DefaultRequest
import tech.jalvalor.s5.ZZS5

internal class SdkInitListener(
    private val initialized: AtomicBoolean,
    private val retryAttempt: Int,
    private val appKey: String,
    private val adapter: ZZS5,
) : SDKInitStatusListener {

    override fun onInitSuccess() {
        initialized.set(true)
        DefaultRequest.initCallbacks.forEach {
            it.invoke()
        }
    }

    override fun onInitFail(errorMsg: String) {
        // At retryAttempt 4 nothing is sent; at 5 or more the report includes the error, the app
        // key and the attempt count.
        if (retryAttempt >= 5) {
            val message = "init:" +
                "errorMessage=$errorMsg&" +
                "appKey=${appKey}&" +
                "pubKey=${DefaultRequest.classPath}&" +
                "retryAttempt=$retryAttempt"
            adapter.reportError(message)
        }
    }

}
