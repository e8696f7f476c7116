/*
 * Serializes an Event into one JSON object with Gson's streaming JsonWriter. It writes the
 * top-level event fields, then nested device, sdk and app objects, then the event's data map. Each
 * beginObject is paired with an endObject in order, so the writer's nesting stays balanced.
 */
package io.privanor.components.analytics.api

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import io.privanor.analytics.Event
import io.privanor.analytics.api.PrivanorTypeAdapter
import io.privanor.components.utils.removeNullValues

class EventTypeAdapter : PrivanorTypeAdapter<Event>() {

    override fun read(reader: JsonReader): Event? {
        throw UnsupportedOperationException("Not implemented")
    }

    override fun write(writer: JsonWriter, event: Event?) {
        // A null event is written as JSON null, so a null element in an array or field still
        // produces valid output.
        if (event == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.name("eventName").value(event.eventName)
        writer.name("category").value(event.category)
        writer.name("sessionId").value(event.sessionId)
        // The time value is divided by 1000 before writing; for a Long this truncates, so 1500
        // becomes 1.
        writer.name("timestamp").value(event.timestamp.time / 1000)
        writer.name("userId").value(event.userId)
        writer.name("operationState").value(event.operationState)
        writer.name("operationId").value(event.operationId)

        writer.name("device").beginObject()
        writer.name("os").value(event.deviceOS)
        writer.name("model").value(event.deviceModel)
        writer.name("fingerprint").value(event.deviceFingerprint)
        writer.endObject()

        writer.name("sdk").beginObject()
        writer.name("platform").value("Android")
        writer.name("version").value("2.4.0")
        writer.endObject()

        writer.name("app").beginObject()
        writer.name("bundleId").value(event.appBundleId)
        writer.name("version").value(event.appVersion)
        writer.endObject()

        // The name must come before writeMap so that the map becomes this key's value; inside an
        // object, JsonWriter rejects a value that has no name.
        writer.name("data")
        writeMap(writer, event.data.removeNullValues())

        writer.endObject()
    }
}
