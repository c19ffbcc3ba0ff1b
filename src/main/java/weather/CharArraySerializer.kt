/*
 * Serializes CharArray values element by element for kotlinx.serialization by supplying the
 * Char-specific hooks that PrimitiveArrayBaseSerializer calls. Decoding appends each char to a
 * growable CharArrayBuffer, and encoding writes indices 0 until size.
 */
package weather

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object CharArraySerializer : PrimitiveArrayBaseSerializer<Char, CharArray, CharArrayBuffer>(
    Char.serializer()
), KSerializer<CharArray> {

    override fun empty(): CharArray {
        return charArrayOf()
    }

    override fun arraySize(content: CharArray): Int {
        return content.size
    }

    override fun toBuilder(content: CharArray): CharArrayBuffer {
        return CharArrayBuffer(content)
    }

    override fun readElement(decoder: CompositeDecoder, index: Int, builder: CharArrayBuffer, checkIndex: Boolean) {
        builder.append(decoder.decodeCharElement(descriptor, index))
    }

    override fun writeContent(composite: CompositeEncoder, content: CharArray, size: Int) {
        // Only the first size chars are written, so size must not exceed the array length.
        for (i in 0 until size) {
            composite.encodeCharElement(descriptor, i, content[i])
        }
    }
}
