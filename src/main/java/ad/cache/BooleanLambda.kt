/*
 * Adapts an untyped lambda to a Boolean function by casting its result on each call.
 */
package ad.cache

class BooleanLambda(val delegate: () -> Any?) : Function0<Boolean> {
    override fun invoke(): Boolean = delegate.invoke() as Boolean
}
