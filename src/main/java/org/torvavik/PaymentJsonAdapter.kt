/*
 * Converts between Payment objects and JSON objects through Moshi, using 29 keys. When reading,
 * fromJson matches each key against a fixed name table and stores its value in a local variable.
 * It also keeps a bitmask of which properties that have defaults were seen. It then builds the
 * Payment through the plain constructor, or through a reflectively found constructor cached in a
 * volatile field when any of those properties were absent. toJson writes every property back under
 * the same names, in table order.
 */
package org.torvavik

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The Moshi instance is used only while the fields are initialised, to obtain the four value
 * adapters; the class keeps no reference to it afterwards.
 */
class PaymentJsonAdapter(moshi: Moshi) : JsonAdapter<Payment>() {
  /**
   * Key order is the contract with fromJson: selectName returns a key's index in this table, so
   * owner is 0, price 11, isRecharge 13 and message 28. Inserting or reordering a key means
   * shifting the when branches and mask bits to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("owner", "name", "createdTime",
      "displayName", "provider", "type", "productName", "productDisplayName", "detail", "tag",
      "currency", "price", "returnUrl", "isRecharge", "user", "personName", "personIdCard",
      "personEmail", "personPhone", "invoiceType", "invoiceTitle", "invoiceTaxId", "invoiceRemark",
      "invoiceUrl", "outOrderId", "payUrl", "successUrl", "state", "message")

  /**
   * Shared by owner and name. It can still return null for a JSON null, which fromJson turns into
   * an error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "owner")

  /**
   * Shared by all 25 optional string properties; a JSON null is kept as null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "createdTime")

  /**
   * Reads price; a JSON null comes back as null, which fromJson rejects.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      emptySet(), "price")

  /**
   * Reads isRecharge; a JSON null comes back as null, which fromJson rejects.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isRecharge")

  /**
   * Caches the reflective defaults constructor across calls. Concurrent first calls may each look
   * it up and store it, and later calls reuse whichever value was stored.
   */
  @Volatile
  private var constructorRef: Constructor<Payment>? = null

  /**
   * The capacity 29 is the exact length of the text built: 20 letters, the opening parenthesis, 7
   * letters and the closing one.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Payment").append(')')
  }

  /**
   * Reads one JSON object into a Payment. It throws if owner or name is null or absent, or if
   * price or isRecharge is null. Keys not in the table are ignored, and a repeated key keeps its
   * last value.
   */
  override fun fromJson(reader: JsonReader): Payment {
    var owner: String? = null
    var name: String? = null
    var createdTime: String? = null
    var displayName: String? = null
    var provider: String? = null
    var type: String? = null
    var productName: String? = null
    var productDisplayName: String? = null
    var detail: String? = null
    var tag: String? = null
    var currency: String? = null
    // Placeholder only: if price is absent its mask bit stays set, and the defaults constructor
    // ignores this value.
    var price: Double? = 0.0
    var returnUrl: String? = null
    // Placeholder only, in the same way as price: an absent isRecharge leaves its bit set.
    var isRecharge: Boolean? = false
    var user: String? = null
    var personName: String? = null
    var personIdCard: String? = null
    var personEmail: String? = null
    var personPhone: String? = null
    var invoiceType: String? = null
    var invoiceTitle: String? = null
    var invoiceTaxId: String? = null
    var invoiceRemark: String? = null
    var invoiceUrl: String? = null
    var outOrderId: String? = null
    var payUrl: String? = null
    var successUrl: String? = null
    var state: String? = null
    var message: String? = null
    // Starts with all 32 bits set. Bit i stands for constructor parameter i, and each property
    // that has a default clears its own bit when it is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns the key's index in options, or -1 for a key not in the table.
      when (reader.selectName(options)) {
        0 -> {
            owner = stringAdapter.fromJson(reader)
            // A present but null owner fails here at once; an absent owner is caught only after
            // the object ends.
            if (owner == null) {
                throw Util.unexpectedNull("owner", "owner", reader)
            }
        }
        1 -> {
            name = stringAdapter.fromJson(reader)
            if (name == null) {
                throw Util.unexpectedNull("name", "name", reader)
            }
        }
        2 -> {
            createdTime = nullableStringAdapter.fromJson(reader)
            // 0x4 is bit 2, matching createdTime's parameter position; each following branch
            // clears the next bit up.
            mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
            displayName = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
            provider = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
            type = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00000020.inv()
        }
        6 -> {
            productName = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00000040.inv()
        }
        7 -> {
            productDisplayName = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00000080.inv()
        }
        8 -> {
            detail = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00000100.inv()
        }
        9 -> {
            tag = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00000200.inv()
        }
        10 -> {
            currency = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00000400.inv()
        }
        11 -> {
            price = doubleAdapter.fromJson(reader)
            // The null check runs before the bit is cleared, so a cleared price bit always means a
            // non-null value was read.
            if (price == null) {
                throw Util.unexpectedNull("price", "price", reader)
            }
            mask0 = mask0 and 0x00000800.inv()
        }
        12 -> {
            returnUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00001000.inv()
        }
        13 -> {
            isRecharge = booleanAdapter.fromJson(reader)
            // Same rule as price: once this bit is cleared, isRecharge holds a real Boolean.
            if (isRecharge == null) {
                throw Util.unexpectedNull("isRecharge", "isRecharge", reader)
            }
            mask0 = mask0 and 0x00002000.inv()
        }
        14 -> {
            user = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00004000.inv()
        }
        15 -> {
            personName = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00008000.inv()
        }
        16 -> {
            personIdCard = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00010000.inv()
        }
        17 -> {
            personEmail = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00020000.inv()
        }
        18 -> {
            personPhone = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00040000.inv()
        }
        19 -> {
            invoiceType = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00080000.inv()
        }
        20 -> {
            invoiceTitle = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00100000.inv()
        }
        21 -> {
            invoiceTaxId = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00200000.inv()
        }
        22 -> {
            invoiceRemark = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00400000.inv()
        }
        23 -> {
            invoiceUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x00800000.inv()
        }
        24 -> {
            outOrderId = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x01000000.inv()
        }
        25 -> {
            payUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x02000000.inv()
        }
        26 -> {
            successUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x04000000.inv()
        }
        27 -> {
            state = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x08000000.inv()
        }
        28 -> {
            message = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x10000000.inv()
        }
        -1 -> {
            // The key is not in the table, so both the name and its value are dropped.
            reader.skipName()
            reader.skipValue()
        }
      }
    }
    // Fails if the object has more content than was read, so both constructor paths below see a
    // fully read object.
    reader.endObject()
    // Every property that has a default value was present in the JSON
    if (mask0 == 0xe0000003.toInt()) {
        // Catches required keys that were absent rather than null, after the whole object has been
        // read.
        if (owner == null) {
            throw Util.missingProperty("owner", "owner", reader)
        }
        if (name == null) {
            throw Util.missingProperty("name", "name", reader)
        }
        // price!! and isRecharge!! cannot fail here, because this branch requires their bits to be
        // cleared, and that happens only after a non-null read.
        return Payment(
            owner = owner,
            name = name,
            createdTime = createdTime,
            displayName = displayName,
            provider = provider,
            type = type,
            productName = productName,
            productDisplayName = productDisplayName,
            detail = detail,
            tag = tag,
            currency = currency,
            price = price!!,
            returnUrl = returnUrl,
            isRecharge = isRecharge!!,
            user = user,
            personName = personName,
            personIdCard = personIdCard,
            personEmail = personEmail,
            personPhone = personPhone,
            invoiceType = invoiceType,
            invoiceTitle = invoiceTitle,
            invoiceTaxId = invoiceTaxId,
            invoiceRemark = invoiceRemark,
            invoiceUrl = invoiceUrl,
            outOrderId = outOrderId,
            payUrl = payUrl,
            successUrl = successUrl,
            state = state,
            message = message
        )
    } else {
        // Looks up the constructor that takes the 29 values plus an int mask and a marker. For
        // every parameter whose mask bit is set, Kotlin uses the declared default instead of the
        // passed value.
        val localConstructor = constructorRef ?:
            Payment::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, Double::class.javaPrimitiveType, String::class.java,
                Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    constructorRef = it
                }
        // The required-key checks run after the constructor lookup, so a missing owner still
        // triggers the first lookup.
        if (owner == null) {
            throw Util.missingProperty("owner", "owner", reader)
        }
        if (name == null) {
            throw Util.missingProperty("name", "name", reader)
        }
        // The mask is passed unchanged, and the final null fills the marker parameter. An absent
        // price is still passed as 0.0 here, but its set bit replaces it with the default.
        return localConstructor.newInstance(
            owner,
            name,
            createdTime,
            displayName,
            provider,
            type,
            productName,
            productDisplayName,
            detail,
            tag,
            currency,
            price,
            returnUrl,
            isRecharge,
            user,
            personName,
            personIdCard,
            personEmail,
            personPhone,
            invoiceType,
            invoiceTitle,
            invoiceTaxId,
            invoiceRemark,
            invoiceUrl,
            outOrderId,
            payUrl,
            successUrl,
            state,
            message,
            mask0,
            null
        )
    }
  }

  /**
   * Writes all 29 keys in table order. Optional values go through the nullable adapter, so whether
   * their nulls appear in the output depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: Payment?) {
    // Refuses a null Payment; to write JSON null, callers must wrap this adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("owner")
    stringAdapter.toJson(writer, value.owner)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("createdTime")
    nullableStringAdapter.toJson(writer, value.createdTime)
    writer.name("displayName")
    nullableStringAdapter.toJson(writer, value.displayName)
    writer.name("provider")
    nullableStringAdapter.toJson(writer, value.provider)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value.type)
    writer.name("productName")
    nullableStringAdapter.toJson(writer, value.productName)
    writer.name("productDisplayName")
    nullableStringAdapter.toJson(writer, value.productDisplayName)
    writer.name("detail")
    nullableStringAdapter.toJson(writer, value.detail)
    writer.name("tag")
    nullableStringAdapter.toJson(writer, value.tag)
    writer.name("currency")
    nullableStringAdapter.toJson(writer, value.currency)
    writer.name("price")
    doubleAdapter.toJson(writer, value.price)
    writer.name("returnUrl")
    nullableStringAdapter.toJson(writer, value.returnUrl)
    writer.name("isRecharge")
    booleanAdapter.toJson(writer, value.isRecharge)
    writer.name("user")
    nullableStringAdapter.toJson(writer, value.user)
    writer.name("personName")
    nullableStringAdapter.toJson(writer, value.personName)
    writer.name("personIdCard")
    nullableStringAdapter.toJson(writer, value.personIdCard)
    writer.name("personEmail")
    nullableStringAdapter.toJson(writer, value.personEmail)
    writer.name("personPhone")
    nullableStringAdapter.toJson(writer, value.personPhone)
    writer.name("invoiceType")
    nullableStringAdapter.toJson(writer, value.invoiceType)
    writer.name("invoiceTitle")
    nullableStringAdapter.toJson(writer, value.invoiceTitle)
    writer.name("invoiceTaxId")
    nullableStringAdapter.toJson(writer, value.invoiceTaxId)
    writer.name("invoiceRemark")
    nullableStringAdapter.toJson(writer, value.invoiceRemark)
    writer.name("invoiceUrl")
    nullableStringAdapter.toJson(writer, value.invoiceUrl)
    writer.name("outOrderId")
    nullableStringAdapter.toJson(writer, value.outOrderId)
    writer.name("payUrl")
    nullableStringAdapter.toJson(writer, value.payUrl)
    writer.name("successUrl")
    nullableStringAdapter.toJson(writer, value.successUrl)
    writer.name("state")
    nullableStringAdapter.toJson(writer, value.state)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
