/*
 * Initializes the Crackle SDK with the stored context when invoked, ignoring both the argument and
 * the completion result.
 */
package tech.jalvalor.ads2

import android.content.Context
import tech.jalvalor.core_sdk.CrackleSdk

class ContextInitAction(
    private val context: Context
) : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        CrackleSdk.initialize(context) {}
    }
}
