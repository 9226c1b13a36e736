/*
 * Invoking it asks the adapter to retry initialization with the stored context and app key; the
 * argument is ignored.
 */
package tech.jalvalor.ads2

import android.content.Context
import tech.jalvalor.s5.ZZS5

class RetryInitAction(
    private val adapter: ZZS5,
    private val context: Context,
    private val appKey: String
) : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        adapter.retryInit(context, appKey)
    }
}
