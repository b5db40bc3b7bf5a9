/*
 * Reads and writes GameTagInfo as a JSON object of seven keys, all required. fromJson matches each
 * key against the options table, parses its value with the shared String or Int delegate, and
 * keeps it in a nullable local until the object closes. Any null value or missing key then throws.
 * toJson rejects a null value and writes the seven keys in table order.
 */
package org.torvavik

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GameTagInfoJsonAdapter(moshi: Moshi) : JsonAdapter<GameTagInfo>() {
    /**
     * Positions here are the indices selectName returns and the when branches use; for example,
     * "index" is at 5 and handled by branch 5, so reordering shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "owner", "name", "createdTime", "displayName",
        "description", "index", "state"
    )

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "owner")
    /**
     * Primitive int class; a JSON null reaching it is turned into an error by fromJson.
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "index")

    override fun toString(): String = buildString(33) { append("GeneratedJsonAdapter(GameTagInfo)") }

    /**
     * Keys outside the table are skipped along with their values, and a repeated key keeps its
     * last value. An explicit null throws unexpectedNull immediately, while an absent key throws
     * missingProperty only after the object ends.
     */
    override fun fromJson(reader: JsonReader): GameTagInfo {
        reader.beginObject()
        var owner: String? = null
        var name: String? = null
        var createdTime: String? = null
        var displayName: String? = null
        var description: String? = null
        var index: Int? = null
        var state: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> owner = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("owner", "owner", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                2 -> createdTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdTime", "createdTime", reader)
                3 -> displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName", "displayName", reader)
                4 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description", "description", reader)
                5 -> index = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("index", "index", reader)
                6 -> state = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }

        reader.endObject()
        // Arguments are checked in order, so only the first missing key is reported; with both
        // name and state absent, the error names "name".
        return GameTagInfo(
            owner = owner ?: throw Util.missingProperty("owner", "owner", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            createdTime = createdTime ?: throw Util.missingProperty("createdTime", "createdTime", reader),
            displayName = displayName ?: throw Util.missingProperty("displayName", "displayName", reader),
            description = description ?: throw Util.missingProperty("description", "description", reader),
            index = index ?: throw Util.missingProperty("index", "index", reader),
            state = state ?: throw Util.missingProperty("state", "state", reader)
        )
    }

    /**
     * Null is refused rather than written; a caller that needs null output must wrap this adapter
     * with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: GameTagInfo?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("owner"); stringAdapter.toJson(writer, value_.owner)
        writer.name("name"); stringAdapter.toJson(writer, value_.name)
        writer.name("createdTime"); stringAdapter.toJson(writer, value_.createdTime)
        writer.name("displayName"); stringAdapter.toJson(writer, value_.displayName)
        writer.name("description"); stringAdapter.toJson(writer, value_.description)
        writer.name("index"); intAdapter.toJson(writer, value_.index)
        writer.name("state"); stringAdapter.toJson(writer, value_.state)
        writer.endObject()
    }
}
