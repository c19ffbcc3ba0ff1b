/*
 * Serializes maps by building into a LinkedHashMap, which keeps entries in the order they are
 * read, and returns that same map as the result.
 */
package weather

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

public class LinkedHashMapSerializer<K, V>(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>) :
    MapLikeSerializer<K, V, Map<K, V>, LinkedHashMap<K, V>>(keySerializer, valueSerializer) {
    override val descriptor: SerialDescriptor = MapClassDescriptor(keySerializer.descriptor, valueSerializer.descriptor)

    override fun collectionSize(collection: Map<K, V>): Int = collection.size

    override fun createBuilder(): LinkedHashMap<K, V> = LinkedHashMap()

    override fun builderSize(builder: LinkedHashMap<K, V>): Int = builder.size

    override fun toBuilder(collection: Map<K, V>): LinkedHashMap<K, V> =
        collection as? LinkedHashMap<K, V> ?: LinkedHashMap(collection)

    /**
     * The size hint is ignored because the map grows as entries are added.
     */
    override fun setSize(builder: LinkedHashMap<K, V>, size: Int) {}

    override fun toResult(builder: LinkedHashMap<K, V>): Map<K, V> {
        // The value returned by finish is discarded; the builder itself is returned.
        finish(builder)
        return builder
    }

    protected open fun finish(builder: LinkedHashMap<K, V>): Map<K, V> = builder

    override fun iterator(collection: Map<K, V>): Iterator<Map.Entry<K, V>> = collection.entries.iterator()
}
