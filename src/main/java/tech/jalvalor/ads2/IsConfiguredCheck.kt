package tech.jalvalor.ads2

import helpers.DefaultRequest

/**
 * True once DefaultRequest.configValue is non-empty.
 */
object IsConfiguredCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return DefaultRequest.configValue.isNotEmpty()
    }
}
