/*
 * Checks the Moshi setup the SDK uses for its JSON. String lists read loosely through
 * FlexibleStringListJsonAdapter, and GameInfo and Payment go through KotlinJsonAdapterFactory,
 * which follows each class's constructor for required, nullable and default fields. The game
 * sample mixes both list forms with an explicit null and an unknown key.
 */
package org.torvavik

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The SDK's JSON as Torvavik and GameListCache read it: the flexible list adapter registered first. */
class TorvavikJsonTest {
    private val listType = Types.newParameterizedType(List::class.java, String::class.java)
    /**
     * addLast puts the reflective factory after the list adapter, so the models' List<String>
     * fields also read through the flexible adapter, as the plain mode text in the sample shows.
     */
    private val moshi = Moshi.Builder().add(listType, FlexibleStringListJsonAdapter()).addLast(KotlinJsonAdapterFactory()).build()
    private val lists = moshi.adapter<List<String>>(listType)
    private val games = moshi.adapter(GameInfo::class.java)
    private val payments = moshi.adapter(Payment::class.java)

    private val game = """{"owner":"o","name":"n","createdTime":"t","displayName":"N","image":"i","detail":"d",
        "description":"s","tag":"Hot","mode":"portrait","language":["en",null],"gameUrl":"u","index":2,
        "gameType":"Slots","state":"Published","videoUrl":null,"extra":{"x":[1]}}"""

    @Test
    fun stringListsReadArraysCommaTextAndNull() {
        // Array entries become strings: the number 1 turns into "1", and null entries are dropped.
        assertEquals(listOf("en", "1"), lists.fromJson("""["en", 1, null]"""))
        // Text is split at commas, each part is trimmed, and empty parts are dropped.
        assertEquals(listOf("en", "zh-CN"), lists.fromJson("\" en, zh-CN ,\""))
        assertEquals(emptyList<String>(), lists.fromJson("\"\""))
        // JSON null stays null rather than becoming an empty list, and it writes back as null.
        assertNull(lists.fromJson("null"))
        assertEquals("""["a","b"]""", lists.toJson(listOf("a", "b")))
        assertEquals("null", lists.toJson(null))
    }

    @Test
    fun gameInfoLeavesOptionalFieldsNullAndRefusesMissingOrNullRequiredOnes() {
        val read = games.fromJson(game)!!
        assertEquals(listOf("portrait"), read.mode)
        // The null inside the language array is dropped here as well.
        assertEquals(listOf("en"), read.language)
        assertNull(read.videoUrl)
        // Keys absent from the sample read as null.
        assertNull(read.isHot)
        assertNull(read.recommendTagsDisplayName)
        // mode and language are written back as arrays and read back to the same lists.
        assertEquals(read, games.fromJson(games.toJson(read)))
        assertThrows(JsonDataException::class.java) { games.fromJson(game.replace("\"gameUrl\":\"u\",", "")) }
        assertThrows(JsonDataException::class.java) { games.fromJson(game.replace("\"name\":\"n\"", "\"name\":null")) }
        // A null mode is refused even though the list adapter itself accepts null.
        assertThrows(JsonDataException::class.java) { games.fromJson(game.replace("\"mode\":\"portrait\"", "\"mode\":null")) }
    }

    @Test
    fun paymentTakesDefaultsForAbsentKeysKeepsExplicitNullsAndNeedsOwnerAndName() {
        // state is given as null and stays null; keys left out take the constructor's defaults, as
        // the expected value built from named arguments shows.
        val partial = payments.fromJson("""{"owner":"o","name":"p","state":null,"price":9.99}""")!!
        assertEquals(Payment("o", "p", state = null, price = 9.99), partial)
        val full = Payment("o", "p", "t", "D", "provider_dummy", "Dummy", "diamond_100", "Starter", "d", "Recharge", "USD",
            0.99, "", true, "alice", "Alice", "", "a@x", "", "", "", "", "", "", "out", "", "", "Created", "")
        assertEquals(full, payments.fromJson(payments.toJson(full)))
        assertThrows(JsonDataException::class.java) { payments.fromJson("""{"owner":"o"}""") }
        // An explicit null price is refused, unlike state.
        assertThrows(JsonDataException::class.java) { payments.fromJson("""{"owner":"o","name":"p","price":null}""") }
    }
}
