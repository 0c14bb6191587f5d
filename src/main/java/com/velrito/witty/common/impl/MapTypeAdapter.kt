/*
 * Reads any JSON value recursively into lists, insertion-ordered maps, strings, booleans, Long or
 * Double numbers and null. Writing converts the value to a JSON tree with a new default Gson.
 */
package com.velrito.witty.common.impl

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.google.gson.internal.bind.TypeAdapters

/**
 * Reads a JSON object into a map keeping whole numbers as Long (Gson's default turns every number into a Double,
 * which loses large ids); other numbers stay Double.
 */
class MapTypeAdapter : TypeAdapter<Any>() {

    override fun read(reader: JsonReader): Any? {
        return when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                val list = arrayListOf<Any?>()
                reader.beginArray()
                while (reader.hasNext()) {
                    // Each element goes through read() again, so nested arrays and objects become
                    // nested lists and maps.
                    list.add(read(reader))
                }
                reader.endArray()
                list
            }
            JsonToken.BEGIN_OBJECT -> {
                val map = LinkedHashMap<String, Any?>()
                reader.beginObject()
                while (reader.hasNext()) {
                    map[reader.nextName()] = read(reader)
                }
                reader.endObject()
                map
            }
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER -> {
                val number = reader.nextString()
                // The raw text decides the type: "42" becomes Long 42, while "1.5" or "1e3" fail
                // toLongOrNull and become Double. A whole number beyond Long's range, such as
                // 9223372036854775808, also becomes Double.
                number.toLongOrNull() ?: number.toDouble()
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            else -> {
                // The loops consume end tokens, so NULL is what lands here; nextNull throws for
                // any other token.
                reader.nextNull()
                null
            }
        }
    }

    override fun write(writer: JsonWriter, value: Any?) {
        TypeAdapters.JSON_ELEMENT.write(writer, com.google.gson.Gson().toJsonTree(value))
    }
}
