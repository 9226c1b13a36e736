/*
 * Shared stateless callback whose invocation does nothing at all.
 */
package ad.callbacks

internal object NoOpUnitCallback : () -> Unit {

    override fun invoke() {}
}
