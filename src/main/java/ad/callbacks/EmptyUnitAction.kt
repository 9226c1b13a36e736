/*
 * A shared do-nothing () -> Unit for places that require a callback.
 */
package ad.callbacks

object EmptyUnitAction : () -> Unit {
    override fun invoke() {}
}
