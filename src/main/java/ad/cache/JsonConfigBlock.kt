package ad.cache

import kotlinx.serialization.json.JsonBuilder

internal object JsonConfigBlock : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        // Keys the SDK does not know are skipped, and a null where a value is expected gives the
        // default, so newer or sparser server answers and stored values still decode.
        builder.ignoreUnknownKeys = true
        builder.coerceInputValues = true
    }
}
