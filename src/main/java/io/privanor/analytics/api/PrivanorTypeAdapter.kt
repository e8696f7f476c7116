/*
 * Gives subclasses writeMap, which walks a map recursively: writeValue picks the JSON form of each
 * value and calls back into writeMap or writeArray for nested maps and collections, so any depth
 * of nesting is written in one pass.
 */
package io.privanor.analytics.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonWriter

/**
 * Base for the SDK's hand-written Gson adapters: adds writeMap for free-form event data.
 */
abstract class PrivanorTypeAdapter<T> : TypeAdapter<T>() {

    /**
     * Writes map as a JSON object: strings, numbers and booleans as themselves, nested maps as
     * objects, collections and arrays as arrays, null as null and anything else as its toString().
     */
    protected fun writeMap(writer: JsonWriter, map: Map<*, *>) {
        writer.beginObject()
        // Keys go through toString, so a null key is written as the name "null".
        map.forEach { (key, value) ->
            writer.name(key.toString())
            writeValue(writer, value)
        }
        writer.endObject()
    }

    private fun writeValue(writer: JsonWriter, value: Any?) {
        // For example mapOf("a" to listOf(1, null), "b" to 'x') writes {"a":[1,null],"b":"x"},
        // with the Char falling through to toString.
        when (value) {
            null -> writer.nullValue()
            is String -> writer.value(value)
            is Boolean -> writer.value(value)
            is Number -> writer.value(value)
            is Map<*, *> -> writeMap(writer, value)
            is Iterable<*> -> writeArray(writer, value)
            is Array<*> -> writeArray(writer, value.asIterable())
            else -> writer.value(value.toString())
        }
    }

    private fun writeArray(writer: JsonWriter, values: Iterable<*>) {
        writer.beginArray()
        values.forEach { writeValue(writer, it) }
        writer.endArray()
    }
}
