/*
 * Ignores its number argument; each call runs action(index) if condition() is true at that moment,
 * otherwise elseAction.
 */
package ad.cache

class ConditionalInvoker(
    private val condition: () -> Boolean,
    private val action: (Int) -> Unit,
    private val index: Int,
    private val elseAction: () -> Unit
) : (Number) ->Unit {
    override fun invoke(p1: Number) {
        if (condition()) {
            action(index)
        } else {
            elseAction()
        }
    }
}
