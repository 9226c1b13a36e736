package tech.jalvalor.ads2

import support.DefaultRequest

/**
 * True once DefaultRequest.classPath is non-empty.
 */
object IsConfiguredCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return DefaultRequest.classPath.isNotEmpty()
    }
}
