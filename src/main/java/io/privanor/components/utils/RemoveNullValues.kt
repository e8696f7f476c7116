/*
 * Copies only the non-null entries into a new read-only map, so empty input gives an empty map.
 */
package io.privanor.components.utils

inline fun <K, V> Map<K, V?>.removeNullValues() : Map<K, V> {

    val map = mutableMapOf<K, V>()

    this.forEach {
        if (it.value != null) {
            map[it.key] = it.value!!
        }
    }

    return map.toMap()
}
