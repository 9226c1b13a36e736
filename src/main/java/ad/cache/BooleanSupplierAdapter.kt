/*
 * Turns an untyped lambda into a Boolean lambda by casting each result.
 */
package ad.cache

class BooleanSupplierAdapter(val delegate: () -> Any?) : () -> Boolean {
    override fun invoke(): Boolean {
        return delegate() as Boolean
    }
}
