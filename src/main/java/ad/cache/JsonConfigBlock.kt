package ad.cache

import kotlinx.serialization.json.JsonBuilder

internal object JsonConfigBlock : (Any?) -> Any {
    override fun invoke(v: Any?): Any {
        val builder = v as JsonBuilder
        // This throws ClassCastException if the argument is not a JsonBuilder.
        builder.f(true)
        builder.g(true)
        // The result is always Unit.
        return Unit
    }
}
