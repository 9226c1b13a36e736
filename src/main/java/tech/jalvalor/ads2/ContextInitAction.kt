package tech.jalvalor.ads2

import android.content.Context
import helpers.SdkInitializer

/**
 * Ignores its argument and initializes with the context captured at construction.
 */
class ContextInitAction(
    private val context: Context
) : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        SdkInitializer.initialize(context)
    }
}
