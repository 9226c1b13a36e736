/*
 * A no-argument function object whose invoke does nothing at all.
 */
package ad.callbacks

object DefaultUnitAction : () -> Unit {
    override fun invoke() {}
}
