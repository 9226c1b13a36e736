/*
 * Reads a shared loaded flag as a function, without changing it.
 */
package tech.jalvalor.ads2

import java.util.concurrent.atomic.AtomicBoolean

internal class LoadedFlagSupplier(
    private val loaded: AtomicBoolean,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return loaded.get()
    }
}
