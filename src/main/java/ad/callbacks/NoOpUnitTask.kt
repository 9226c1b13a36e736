/*
 * Shared stateless callback whose invocation does nothing at all.
 */
package ad.callbacks

internal object NoOpUnitTask : () -> Unit {

    override fun invoke() {}
}
