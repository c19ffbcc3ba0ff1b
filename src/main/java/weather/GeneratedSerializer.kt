/*
 * Serializer contract that also lists its child serializers; type-parameter serializers default to
 * one shared empty array.
 */
package weather

import kotlinx.serialization.KSerializer

public interface GeneratedSerializer<T> : KSerializer<T> {
    public fun childSerializers(): Array<KSerializer<*>>
    public fun typeParametersSerializers(): Array<KSerializer<*>> = EMPTY_SERIALIZER_ARRAY
}

private val EMPTY_SERIALIZER_ARRAY: Array<KSerializer<*>> = arrayOf()
