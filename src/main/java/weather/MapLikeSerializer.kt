/*
 * Reads and writes a map as one flat run of elements in which each key is directly followed by its
 * value. Decoding goes through readElement for every pair, whether the format states the pair
 * count in advance through readAllElements or hands out indices one by one. Encoding walks the
 * collection's entries and numbers them the same way. MapClassDescriptor gives those elements
 * names and descriptors by position.
 */
package weather

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer of a map-like [Collection] built through a mutable map [Builder]. Entries are
 * written as key, value, key, value… at element indices 0, 1, 2, 3…
 */
abstract class MapLikeSerializer<Key, Value, Collection, Builder : MutableMap<Key, Value>>(
    val keySerializer: KSerializer<Key>,
    val valueSerializer: KSerializer<Value>
) : AbstractCollectionSerializer<Map.Entry<Key, Value>, Collection, Builder>() {

    abstract override val descriptor: SerialDescriptor

    final override fun readAllElements(decoder: CompositeDecoder, builder: Builder, startIndex: Int, size: Int) {
        // A negative size means the format did not state the pair count, which this path needs.
        require(size >= 0) { "Size must be known in advance when using READ_ALL" }
        // Steps over key positions only: for size 3 and startIndex 0 the keys are read at 0, 2 and
        // 4, and readElement takes the values at 1, 3 and 5.
        for (index in 0 until size * 2 step 2) {
            readElement(decoder, startIndex + index, builder, checkIndex = false)
        }
    }

    final override fun readElement(decoder: CompositeDecoder, index: Int, builder: Builder, checkIndex: Boolean) {
        val key: Key = decoder.decodeSerializableElement(descriptor, index, keySerializer)
        val valueIndex = if (checkIndex) {
            // When indices come from the decoder, the value's index must be the key's plus one, or
            // decoding fails with IllegalArgumentException.
            decoder.decodeElementIndex(descriptor).also {
                require(it == index + 1) { "Value must follow key in a map, index for key: $index, returned index for value: $it" }
            }
        } else {
            index + 1
        }
        // A value for a key that is already there is merged into the old value, unless it is a
        // primitive.
        val value: Value = if (builder.containsKey(key) && valueSerializer.descriptor.kind !is PrimitiveKind) {
            decoder.decodeSerializableElement(descriptor, valueIndex, valueSerializer, builder.getValue(key))
        } else {
            decoder.decodeSerializableElement(descriptor, valueIndex, valueSerializer)
        }
        // A repeated key with a primitive value keeps the last value read.
        builder[key] = value
    }

    override fun serialize(encoder: Encoder, value: Collection) {
        val size = collectionSize(value)
        val composite = encoder.beginCollection(descriptor, size)
        var index = 0
        // Two entries use indices 0 to 3 in the order key, value, key, value.
        for ((k, v) in iterator(value)) {
            composite.encodeSerializableElement(descriptor, index++, keySerializer, k)
            composite.encodeSerializableElement(descriptor, index++, valueSerializer, v)
        }
        composite.endStructure(descriptor)
    }
}

/** Descriptor of a map: its elements alternate between keys and values. */
@OptIn(ExperimentalSerializationApi::class)
class MapClassDescriptor(
    private val keyDescriptor: SerialDescriptor,
    private val valueDescriptor: SerialDescriptor
) : SerialDescriptor {
    override val serialName: String = "kotlin.collections.LinkedHashMap"
    override val kind: SerialKind get() = StructureKind.MAP
    override val elementsCount: Int = 2

    /**
     * Element names are just positions; getElementIndex reverses this and throws
     * IllegalArgumentException for a name that is not a number, such as "a".
     */
    override fun getElementName(index: Int): String = index.toString()

    override fun getElementIndex(name: String): Int =
        name.toIntOrNull() ?: throw IllegalArgumentException("$name is not a valid map index")

    override fun isElementOptional(index: Int): Boolean {
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }
        return false
    }

    override fun getElementAnnotations(index: Int): List<Annotation> {
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }
        return emptyList()
    }

    override fun getElementDescriptor(index: Int): SerialDescriptor {
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }
        // Even positions describe keys and odd ones describe values, so position 5 is a value.
        return if (index % 2 == 0) keyDescriptor else valueDescriptor
    }

    override fun equals(other: Any?): Boolean =
        other is MapClassDescriptor && keyDescriptor == other.keyDescriptor && valueDescriptor == other.valueDescriptor

    /**
     * Mixes in serialName, which is the same for every instance, so equal descriptors still hash
     * alike.
     */
    override fun hashCode(): Int = 31 * (31 * serialName.hashCode() + keyDescriptor.hashCode()) + valueDescriptor.hashCode()
}
