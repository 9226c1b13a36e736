/*
 * Shared stateless callback whose invocation does nothing at all.
 */
package ad.callbacks

internal object NoOpUnitAction : () -> Unit {

    override fun invoke() {}
}
