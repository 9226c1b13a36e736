/*
 * One shared instance whose invoke takes no arguments and does nothing.
 */
package ad.callbacks

object SilentAction : () -> Unit {
    override fun invoke() { }
}
