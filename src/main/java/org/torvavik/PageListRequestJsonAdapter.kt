/*
 * Reads and writes PageListRequest as a flat JSON object whose keys match its property names.
 * fromJson accepts keys in any order and stores each in a nullable local. It builds the object
 * only after the closing brace, so a null value fails at once, while an absent key fails at the
 * end. toJson always writes all seven keys in declaration order, using the same String and Int
 * adapters.
 */
package org.torvavik

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PageListRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PageListRequest>() {
  /**
   * selectName returns a key's position in this list, so the order must stay in step with the
   * branches 0 to 6 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("owner", "page",
      "limit", "field", "value", "sortField", "sortOrder")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "owner")

  /**
   * The primitive Int adapter returns no value for a JSON null, so a null page or limit reaches
   * the unexpectedNull branch.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "page")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("PageListRequest").append(')') }

  override fun fromJson(reader: JsonReader): PageListRequest {
    var owner: String? = null
    var page: Int? = null
    var limit: Int? = null
    var field: String? = null
    var value: String? = null
    var sortField: String? = null
    var sortOrder: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> owner = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("owner",
            "owner", reader)
        1 -> page = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("page", "page",
            reader)
        2 -> limit = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("limit", "limit",
            reader)
        3 -> field = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("field_",
            "field", reader)
        4 -> value = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__",
            "value", reader)
        5 -> sortField = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sortField",
            "sortField", reader)
        6 -> sortOrder = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sortOrder",
            "sortOrder", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value of an unrecognised key, including nested objects or
          // arrays, so parsing can continue.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in order, so for {"owner":"a","page":1} the first failure is the missing
    // limit.
    return PageListRequest(
        owner = owner ?: throw Util.missingProperty("owner", "owner", reader),
        page = page ?: throw Util.missingProperty("page", "page", reader),
        limit = limit ?: throw Util.missingProperty("limit", "limit", reader),
        field = field ?: throw Util.missingProperty("field_", "field", reader),
        value = value ?: throw Util.missingProperty("value__", "value", reader),
        sortField = sortField ?: throw Util.missingProperty("sortField", "sortField", reader),
        sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sortOrder", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PageListRequest?) {
    if (value_ == null) {
      // A null request is rejected rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("owner")
    stringAdapter.toJson(writer, value_.owner)
    writer.name("page")
    intAdapter.toJson(writer, value_.page)
    writer.name("limit")
    intAdapter.toJson(writer, value_.limit)
    writer.name("field")
    stringAdapter.toJson(writer, value_.field)
    writer.name("value")
    stringAdapter.toJson(writer, value_.value)
    writer.name("sortField")
    stringAdapter.toJson(writer, value_.sortField)
    writer.name("sortOrder")
    stringAdapter.toJson(writer, value_.sortOrder)
    writer.endObject()
  }
}
