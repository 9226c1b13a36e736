/*
 * Stateless shared no-argument callback; calling invoke has no effect.
 */
package ad.callbacks

object IdleAction : () -> Unit {
    override fun invoke() { }
}
