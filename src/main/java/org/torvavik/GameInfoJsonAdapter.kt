/*
 * Converts GameInfo values to and from JSON objects with Moshi. On read, each key is matched
 * against a fixed name table, its value goes to one of several delegate adapters fetched from
 * Moshi at construction, and the result waits in a nullable local until the object closes. Then
 * GameInfo is built, failing if any required key was never seen. On write, all twenty-six
 * properties are visited in table order. Unknown keys are skipped on read.
 */
package org.torvavik

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * All delegate adapters are looked up once, in the constructor; each fromJson or toJson call keeps
 * its state in locals only.
 */
class GameInfoJsonAdapter(moshi: Moshi) : JsonAdapter<GameInfo>() {
    /**
     * selectName returns a key's position in this table, and fromJson's when branches are keyed on
     * those positions; for example, "detail" sits at 17 and is handled by branch 17. Inserting or
     * reordering a name here shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "owner", "name", "createdTime", "displayName",
        "image", "bannerBackgroundImage", "trendingIcon", "videoUrl",
        "offlinePackageUrl", "recommendTags", "recommendTagsDisplayName",
        "hotIndex", "newIndex", "bannerIndex", "isHot", "isNew", "isBanner",
        "detail", "description",
        "tag", "mode", "language", "gameUrl",
        "index", "gameType", "state"
    )

    /**
     * One String adapter serves every required string key; a null it returns is turned into an
     * error by the caller, not by the adapter.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "owner")
    /**
     * Same String type, but a null result is stored as-is, so the four image and URL keys may be
     * null or absent.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "bannerBackgroundImage")
    /**
     * The type is built with Types.newParameterizedType so Moshi resolves List<String> rather than
     * a raw List; both recommendTags keys share it.
     */
    private val nullableListOfStringAdapter =
        moshi.adapter<List<String>?>(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "recommendTags"
        )
    /**
     * javaObjectType is the boxed Integer, so the three optional index keys can hold null.
     */
    private val nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "hotIndex")
    /**
     * Boxed Boolean for the same reason, serving isHot, isNew and isBanner.
     */
    private val nullableBooleanAdapter = moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet(), "isHot")
    /**
     * Same List<String> type as nullableListOfStringAdapter, but mode and language reject null in
     * fromJson.
     */
    private val listOfStringAdapter = moshi.adapter<List<String>>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "mode"
    )
    /**
     * Primitive int class; a null from this adapter is rejected by fromJson, not here.
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "index")

    override fun toString(): String = buildString(30) { append("GeneratedJsonAdapter(GameInfo)") }

    /**
     * Every local starts as null, meaning "not seen yet". If a key repeats, the later value
     * overwrites the earlier one. Required keys fail in two distinct ways: an explicit null throws
     * unexpectedNull at once, and absence throws missingProperty after the object closes. So
     * {"owner":null} and {} give different errors.
     */
    override fun fromJson(reader: JsonReader): GameInfo {
        reader.beginObject()
        var owner: String? = null
        var name: String? = null
        var createdTime: String? = null
        var displayName: String? = null
        var image: String? = null
        var bannerBackgroundImage: String? = null
        var trendingIcon: String? = null
        var videoUrl: String? = null
        var offlinePackageUrl: String? = null
        var recommendTags: List<String>? = null
        var recommendTagsDisplayName: List<String>? = null
        var hotIndex: Int? = null
        var newIndex: Int? = null
        var bannerIndex: Int? = null
        var isHot: Boolean? = null
        var isNew: Boolean? = null
        var isBanner: Boolean? = null
        var detail: String? = null
        var description: String? = null
        var tag: String? = null
        var mode: List<String>? = null
        var language: List<String>? = null
        var gameUrl: String? = null
        var index: Int? = null
        var gameType: String? = null
        var state: String? = null

        // Each pass consumes one name and its value. A key not in the table yields -1, and that
        // branch skips the name and its whole value, nested or not, so extra keys never fail the
        // parse.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The elvis throws as soon as a required value is JSON null, reporting both the
                // property name and the JSON name, which are the same here.
                0 -> { owner = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("owner", "owner", reader) }
                1 -> { name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader) }
                2 -> { createdTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdTime", "createdTime", reader) }
                3 -> { displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName", "displayName", reader) }
                4 -> { image = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("image", "image", reader) }
                // For optional keys, JSON null and a missing key both end up as null in GameInfo.
                5 -> { bannerBackgroundImage = nullableStringAdapter.fromJson(reader) }
                6 -> { trendingIcon = nullableStringAdapter.fromJson(reader) }
                7 -> { videoUrl = nullableStringAdapter.fromJson(reader) }
                8 -> { offlinePackageUrl = nullableStringAdapter.fromJson(reader) }
                9 -> { recommendTags = nullableListOfStringAdapter.fromJson(reader) }
                10 -> { recommendTagsDisplayName = nullableListOfStringAdapter.fromJson(reader) }
                11 -> { hotIndex = nullableIntAdapter.fromJson(reader) }
                12 -> { newIndex = nullableIntAdapter.fromJson(reader) }
                13 -> { bannerIndex = nullableIntAdapter.fromJson(reader) }
                14 -> { isHot = nullableBooleanAdapter.fromJson(reader) }
                15 -> { isNew = nullableBooleanAdapter.fromJson(reader) }
                16 -> { isBanner = nullableBooleanAdapter.fromJson(reader) }
                17 -> { detail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("detail", "detail", reader) }
                18 -> { description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description", "description", reader) }
                19 -> { tag = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tag", "tag", reader) }
                20 -> { mode = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mode", "mode", reader) }
                21 -> { language = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language", "language", reader) }
                22 -> { gameUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gameUrl", "gameUrl", reader) }
                23 -> { index = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("index", "index", reader) }
                24 -> { gameType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gameType", "gameType", reader) }
                25 -> { state = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state", reader) }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        // Consumes the closing brace. It must come after the loop has drained every pair.
        reader.endObject()

        // Arguments are evaluated in order, so only the first missing required key is reported; if
        // both name and tag are absent, the error names "name".
        return GameInfo(
            owner = owner ?: throw Util.missingProperty("owner", "owner", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            createdTime = createdTime ?: throw Util.missingProperty("createdTime", "createdTime", reader),
            displayName = displayName ?: throw Util.missingProperty("displayName", "displayName", reader),
            image = image ?: throw Util.missingProperty("image", "image", reader),
            bannerBackgroundImage = bannerBackgroundImage,
            trendingIcon = trendingIcon,
            videoUrl = videoUrl,
            offlinePackageUrl = offlinePackageUrl,
            recommendTags = recommendTags,
            recommendTagsDisplayName = recommendTagsDisplayName,
            hotIndex = hotIndex,
            newIndex = newIndex,
            bannerIndex = bannerIndex,
            isHot = isHot,
            isNew = isNew,
            isBanner = isBanner,
            detail = detail ?: throw Util.missingProperty("detail", "detail", reader),
            description = description ?: throw Util.missingProperty("description", "description", reader),
            tag = tag ?: throw Util.missingProperty("tag", "tag", reader),
            mode = mode ?: throw Util.missingProperty("mode", "mode", reader),
            language = language ?: throw Util.missingProperty("language", "language", reader),
            gameUrl = gameUrl ?: throw Util.missingProperty("gameUrl", "gameUrl", reader),
            index = index ?: throw Util.missingProperty("index", "index", reader),
            gameType = gameType ?: throw Util.missingProperty("gameType", "gameType", reader),
            state = state ?: throw Util.missingProperty("state", "state", reader)
        )
    }

    /**
     * A top-level null is refused. Required properties are non-null by type, so only the optional
     * ones can pass null to their adapters.
     */
    override fun toJson(writer: JsonWriter, value_: GameInfo?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("owner"); stringAdapter.toJson(writer, value_.owner)
        writer.name("name"); stringAdapter.toJson(writer, value_.name)
        writer.name("createdTime"); stringAdapter.toJson(writer, value_.createdTime)
        writer.name("displayName"); stringAdapter.toJson(writer, value_.displayName)
        writer.name("image"); stringAdapter.toJson(writer, value_.image)
        // Whether a null optional appears as "key": null or is dropped depends on the writer's
        // serializeNulls setting.
        writer.name("bannerBackgroundImage"); nullableStringAdapter.toJson(writer, value_.bannerBackgroundImage)
        writer.name("trendingIcon"); nullableStringAdapter.toJson(writer, value_.trendingIcon)
        writer.name("videoUrl"); nullableStringAdapter.toJson(writer, value_.videoUrl)
        writer.name("offlinePackageUrl"); nullableStringAdapter.toJson(writer, value_.offlinePackageUrl)
        writer.name("recommendTags"); nullableListOfStringAdapter.toJson(writer, value_.recommendTags)
        writer.name("recommendTagsDisplayName"); nullableListOfStringAdapter.toJson(writer, value_.recommendTagsDisplayName)
        writer.name("hotIndex"); nullableIntAdapter.toJson(writer, value_.hotIndex)
        writer.name("newIndex"); nullableIntAdapter.toJson(writer, value_.newIndex)
        writer.name("bannerIndex"); nullableIntAdapter.toJson(writer, value_.bannerIndex)
        writer.name("isHot"); nullableBooleanAdapter.toJson(writer, value_.isHot)
        writer.name("isNew"); nullableBooleanAdapter.toJson(writer, value_.isNew)
        writer.name("isBanner"); nullableBooleanAdapter.toJson(writer, value_.isBanner)
        writer.name("detail"); stringAdapter.toJson(writer, value_.detail)
        writer.name("description"); stringAdapter.toJson(writer, value_.description)
        writer.name("tag"); stringAdapter.toJson(writer, value_.tag)
        // mode and language are written as JSON arrays of strings through the shared non-null list
        // adapter.
        writer.name("mode"); listOfStringAdapter.toJson(writer, value_.mode)
        writer.name("language"); listOfStringAdapter.toJson(writer, value_.language)
        writer.name("gameUrl"); stringAdapter.toJson(writer, value_.gameUrl)
        writer.name("index"); intAdapter.toJson(writer, value_.index)
        writer.name("gameType"); stringAdapter.toJson(writer, value_.gameType)
        writer.name("state"); stringAdapter.toJson(writer, value_.state)
        // Closes the object begun above; each name call must be followed by exactly one value
        // before this point.
        writer.endObject()
    }
}
