/*
 * Decodes a collection by filling a mutable builder and then turning that builder into the result,
 * with subclasses supplying every builder operation. merge starts either from an empty builder or
 * from one seeded with an existing collection. When the decoder reports a sequential layout, it
 * reads the announced number of elements in one call; otherwise it reads elements one index at a
 * time until DECODE_DONE. Decoded indices are shifted past the builder's existing contents, so
 * merged elements follow the previous ones.
 */
package weather

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder

public sealed abstract class AbstractCollectionSerializer<Element, Collection, Builder> : KSerializer<Collection> {
    public override fun deserialize(decoder: Decoder): Collection = merge(decoder, null)

    public fun merge(decoder: Decoder, previous: Collection?): Collection {
        // A non-null previous collection seeds the builder with its contents; a null one gives a
        // fresh, empty builder.
        val builder = previous?.let { toBuilder(it) } ?: createBuilder()
        // Merging into a collection of 3 elements gives startIndex 3, so decoded index 0 is stored
        // at position 3.
        val startIndex = builderSize(builder)
        val compositeDecoder = decoder.beginStructure(descriptor)
        if (compositeDecoder.decodeSequentially()) {
            // readSize passes the announced element count to setSize before any element is read.
            readAllElements(compositeDecoder, builder, startIndex, readSize(compositeDecoder, builder))
        } else {
            while (true) {
                val index = compositeDecoder.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                readElement(compositeDecoder, startIndex + index, builder)
            }
        }
        // Called only after all elements are read, so the decoder closes the structure it opened.
        compositeDecoder.endStructure(descriptor)
        return toResult(builder)
    }

    private fun readSize(
        decoder: CompositeDecoder,
        builder: Builder
    ): Int {
        val size = decoder.decodeCollectionSize(descriptor)
        setSize(builder, size)
        return size
    }

    protected abstract fun createBuilder(): Builder
    protected abstract fun setSize(builder: Builder, size: Int)
    protected abstract fun iterator(collection: Collection): Iterator<Element>
    protected abstract fun toBuilder(collection: Collection): Builder
    protected abstract fun toResult(builder: Builder): Collection
    protected abstract fun builderSize(builder: Builder): Int
    protected abstract fun readAllElements(
        decoder: CompositeDecoder,
        builder: Builder,
        startIndex: Int,
        size: Int
    )

    protected abstract fun readElement(
        decoder: CompositeDecoder,
        index: Int,
        builder: Builder,
        checkIndex: Boolean = true
    )

    protected abstract fun collectionSize(collection: Collection): Int
}
