/*
 * Adapts the kotlinx.serialization collection serializer to primitive arrays. Decoding builds a
 * PrimitiveArrayBuffer from an empty array, grows it when the length is known, reads elements by
 * index and builds the filled part. Encoding writes the size and hands the whole array to
 * writeContent. The descriptor is that of a list of the element type, so the encoded form is the
 * same as a list's. CharArrayBuffer is the char case, and it at least doubles its storage when it
 * grows.
 */
package weather

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer of a primitive array ([Array], e.g. CharArray) that decodes into a growing
 * [PrimitiveArrayBuffer] and encodes straight from the array, so elements are never boxed.
 */
abstract class PrimitiveArrayBaseSerializer<Element, Array, Builder : PrimitiveArrayBuffer<Array>>(
    primitiveSerializer: KSerializer<Element>
) : AbstractCollectionSerializer<Element, Array, Builder>() {

    final override val descriptor: SerialDescriptor = ListSerializer(primitiveSerializer).descriptor

    /** An array with no elements. */
    protected abstract fun empty(): Array

    protected abstract fun arraySize(content: Array): Int

    /** Writes the first [size] elements of [content]. */
    protected abstract fun writeContent(composite: CompositeEncoder, content: Array, size: Int)

    final override fun collectionSize(collection: Array): Int = arraySize(collection)

    /**
     * serialize is overridden below and does not use this method; a call throws.
     */
    final override fun iterator(collection: Array): Iterator<Element> =
        throw UnsupportedOperationException("Iterating would box the elements; writeContent writes them")

    final override fun createBuilder(): Builder = toBuilder(empty())

    final override fun builderSize(builder: Builder): Int = builder.position

    final override fun toResult(builder: Builder): Array = builder.build()

    final override fun setSize(builder: Builder, size: Int) = builder.ensureCapacity(size)

    /**
     * Reads size elements at consecutive indices starting at startIndex.
     */
    final override fun readAllElements(decoder: CompositeDecoder, builder: Builder, startIndex: Int, size: Int) {
        for (i in 0 until size) {
            readElement(decoder, startIndex + i, builder, false)
        }
    }

    final override fun serialize(encoder: Encoder, value: Array) {
        val size = arraySize(value)
        val composite = encoder.beginCollection(descriptor, size)
        writeContent(composite, value, size)
        composite.endStructure(descriptor)
    }
}

/** A primitive array that grows as elements are appended; [build] gives the filled part. */
abstract class PrimitiveArrayBuffer<Array> {
    /** How many elements are filled. */
    abstract val position: Int

    /** Makes room for at least [requiredCapacity] elements. */
    abstract fun ensureCapacity(requiredCapacity: Int = position + 1)

    abstract fun build(): Array
}

/** The buffer of [CharArraySerializer]: starts with the chars of [content]. */
class CharArrayBuffer(content: CharArray) : PrimitiveArrayBuffer<CharArray>() {
    /**
     * Storage starts with at least 10 slots: an empty array gets 10, and a 15-char array gets
     * exactly 15, all filled.
     */
    private var buffer: CharArray = content.copyOf(maxOf(content.size, 10))

    override var position: Int = content.size
        private set

    override fun ensureCapacity(requiredCapacity: Int) {
        if (buffer.size < requiredCapacity) {
            // Growth at least doubles: with 10 slots, requiring 11 gives 20, and requiring 50
            // gives 50.
            buffer = buffer.copyOf(maxOf(requiredCapacity, buffer.size * 2))
        }
    }

    fun append(c: Char) {
        ensureCapacity()
        // The default argument asks for position + 1, so the write at position is always in
        // bounds.
        buffer[position++] = c
    }

    /**
     * Returns a copy cut to the filled part, so spare capacity never reaches the result.
     */
    override fun build(): CharArray = buffer.copyOf(position)
}
