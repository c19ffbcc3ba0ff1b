/*
 * Converts an Android SparseIntArray to and from the kotlinx.serialization map form, so the array
 * can be a field of serializable models. serialize writes each entry as a string key element
 * followed by an int value element. deserialize reads elements back in that same key-then-value
 * order and rebuilds the array.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.mapSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Written as a map: keys as strings, values as ints, alternating in one collection.
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object SparseIntArraySerializer : KSerializer<SparseIntArray> {
    private val stringSerializer = String.serializer()
    private val intSerializer = Int.serializer()

    /**
     * Keys are declared STRING, so int keys travel as their decimal text. The same descriptor is
     * passed to every begin, decode and end call below.
     */
    override val descriptor: SerialDescriptor =
        mapSerialDescriptor(
            PrimitiveSerialDescriptor("${SparseIntArray::class.java.simpleName}:key", PrimitiveKind.STRING),
            PrimitiveSerialDescriptor("${SparseIntArray::class.java.simpleName}:value", PrimitiveKind.INT)
        )

    override fun deserialize(decoder: Decoder): SparseIntArray {
        val sparseIntArray = SparseIntArray()
        val inputComposite = decoder.beginStructure(descriptor)
        while (true) {
            // Each loop pass consumes two elements: this index belongs to a key, and the next
            // decodeElementIndex call yields its value.
            val index = inputComposite.decodeElementIndex(descriptor)
            if (index == CompositeDecoder.DECODE_DONE) {
                break
            }
            // toInt throws NumberFormatException on non-numeric key text: key "7" becomes 7, but
            // "a" fails.
            val key = inputComposite.decodeSerializableElement(descriptor, index, stringSerializer).toInt()
            val valueIndex = inputComposite.decodeElementIndex(descriptor)
            val value = inputComposite.decodeSerializableElement(descriptor, valueIndex, intSerializer)
            // put overwrites, so a repeated key keeps its last value.
            sparseIntArray.put(key, value)
        }
        inputComposite.endStructure(descriptor)

        return sparseIntArray
    }

    override fun serialize(encoder: Encoder, value: SparseIntArray) {
        val outputComposite = encoder.beginCollection(descriptor, value.size())
        value.run {
            // Element indices run on across entries: for two entries, key0 is 0, value0 is 1, key1
            // is 2 and value1 is 3.
            var index = 0
            for (sparseIndex in 0 until size()) {
                // keyAt and valueAt walk entries by position, which follows the array's ascending
                // key order.
                outputComposite.encodeSerializableElement(descriptor, index++, stringSerializer, keyAt(sparseIndex).toString())
                outputComposite.encodeSerializableElement(descriptor, index++, intSerializer, valueAt(sparseIndex))
            }
        }
        outputComposite.endStructure(descriptor)
    }
}
