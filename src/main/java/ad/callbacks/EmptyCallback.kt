/*
 * A single shared no-argument callback whose invoke does nothing.
 */
package ad.callbacks

object EmptyCallback : () -> Unit {
    override fun invoke() { }
}
