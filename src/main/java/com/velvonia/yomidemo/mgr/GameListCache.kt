/*
 * Stores the game list as a versioned JSON envelope in a file under the environment's game_list
 * cache directory, written through AtomicFile so a failed write leaves the previous file in place.
 * save encodes and writes, while load reads and decodes. load deletes any file it cannot read or
 * accept, so a bad cache is dropped rather than parsed again. encode and decode share one Moshi
 * adapter and need no Context.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileNotFoundException
import org.torvavik.FlexibleStringListJsonAdapter
import org.torvavik.GameInfo

/** Disk cache of the game list for the active environment. */
object GameListCache {
    private const val TAG = "GameListCache"
    private const val FILE_NAME = "games_v1.json"
    private const val SCHEMA_VERSION = 1

    /**
     * FlexibleStringListJsonAdapter is registered for List<String>, and the reflective Kotlin
     * factory is added last so other registered adapters are consulted first.
     */
    private val stringListType = Types.newParameterizedType(List::class.java, String::class.java)
    private val adapter: JsonAdapter<CacheEnvelope> =
        Moshi
            .Builder()
            .add(stringListType, FlexibleStringListJsonAdapter())
            .addLast(KotlinJsonAdapterFactory())
            .build()
            .adapter(CacheEnvelope::class.java)

    fun load(context: Context): List<GameInfo>? {
        val file = AtomicFile(cacheFile(context))
        val json =
            try {
                file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (_: FileNotFoundException) {
                return null
            } catch (error: Exception) {
                Log.w(TAG, "Unable to read cached game list: ${error.message}")
                file.delete()
                return null
            }

        val games =
            json.runCatching { decode(this) }
                .onFailure { error -> Log.w(TAG, "Unable to parse cached game list: ${error.message}") }
                .getOrNull()
        // This covers both a parse exception and decode returning null for a wrong version or an
        // empty list.
        if (games == null) file.delete()
        return games
    }

    fun save(
        context: Context,
        games: List<GameInfo>,
    ): Boolean {
        // Empty lists are refused because decode would reject them on the next load.
        if (games.isEmpty()) return false

        val file = AtomicFile(cacheFile(context))
        file.baseFile.parentFile?.mkdirs()
        val json = encode(games)
        val stream =
            try {
                file.startWrite()
            } catch (error: Throwable) {
                Log.w(TAG, "Unable to open game list cache: ${error.message}")
                return false
            }
        return try {
            stream.write(json.toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
            true
        } catch (error: Exception) {
            // failWrite discards the partial write and keeps the previous cache file.
            file.failWrite(stream)
            Log.w(TAG, "Unable to save game list cache: ${error.message}")
            false
        }
    }

    internal fun encode(
        games: List<GameInfo>,
        savedAt: Long = System.currentTimeMillis(),
    ): String = adapter.toJson(CacheEnvelope(SCHEMA_VERSION, savedAt, games.toList()))

    /**
     * savedAt is not checked; any schemaVersion other than 1 yields null, as does an empty games
     * list.
     */
    internal fun decode(json: String): List<GameInfo>? =
        adapter.fromJson(json)
            ?.takeIf { it.schemaVersion == SCHEMA_VERSION && it.games.isNotEmpty() }
            ?.games
            ?.toList()

    fun clear(context: Context) {
        AtomicFile(cacheFile(context)).delete()
    }

    /**
     * The path is resolved on each call, so after an environment switch load, save and clear act
     * on the new environment's file.
     */
    private fun cacheFile(context: Context): File =
        File(EnvironmentStorage.cacheDir(context, "game_list"), FILE_NAME)

    @JsonClass(generateAdapter = false)
    data class CacheEnvelope(
        val schemaVersion: Int,
        val savedAt: Long,
        val games: List<GameInfo>,
    )
}
