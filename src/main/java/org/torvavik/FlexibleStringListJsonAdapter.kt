package org.torvavik

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * The List<String> adapter for list fields such as GameInfo's recommendTags, mode and language.
 * Reads a JSON array (numbers kept as their text, null items dropped), a single string as a
 * comma-separated list (" en, zh-CN" gives [en, zh-CN] and "" gives []), and null as null. Writes
 * an array, or null. It is registered for the exact type, so it handles null itself.
 */
class FlexibleStringListJsonAdapter : JsonAdapter<List<String>>() {
    override fun fromJson(reader: JsonReader): List<String>? = when (reader.peek()) {
        JsonReader.Token.NULL -> reader.nextNull()
        JsonReader.Token.BEGIN_ARRAY -> buildList {
            reader.beginArray()
            while (reader.hasNext()) {
                if (reader.peek() == JsonReader.Token.NULL) reader.nextNull<String>() else add(reader.nextString())
            }
            reader.endArray()
        }
        else -> reader.nextString().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    override fun toJson(writer: JsonWriter, value: List<String>?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginArray()
        value.forEach { writer.value(it) }
        writer.endArray()
    }
}
