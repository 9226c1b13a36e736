/*
 * Shared stateless callback whose invocation does nothing at all.
 */
package ad.callbacks

internal object NoOpUnitRunnable : () -> Unit {

    override fun invoke() {}
}
