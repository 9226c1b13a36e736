/*
 * Casts its argument to Number, converts it to Int, discards the result and returns Unit.
 * Non-numbers throw.
 */
package ad.cache

import kotlin.jvm.internal.Lambda

object IntIgnoringLambda : Lambda<Any>(1), (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        (value as Number).toInt()
        return Unit
    }
}
