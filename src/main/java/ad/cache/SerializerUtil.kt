/*
 * Returns a CopyOnWriteListSerializer for strings built from the serializer argument alone.
 */
package ad.cache

import kotlinx.serialization.KSerializer

object SerializerUtil {
    fun create(nullableSerializer: KSerializer<String>, parameterName: String, serializer: KSerializer<String>): CopyOnWriteListSerializer<String> {
        return CopyOnWriteListSerializer<String>(serializer)
    }
}
