/*
 * Declares the product record as a Moshi data class with one JSON key per property, each key
 * spelled the same as its property.
 */
package org.torvavik

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * All 15 properties are non-null and have no defaults, so the Moshi adapter for this class rejects
 * JSON that omits any of them or sets one to null.
 */
@JsonClass(generateAdapter = true)
data class ProductInfo(
    @Json(name="owner") val owner: String,
    @Json(name="name") val name: String,
    @Json(name="createdTime") val createdTime: String,
    @Json(name="displayName") val displayName: String,
    @Json(name="image") val image: String,
    @Json(name="detail") val detail: String,
    @Json(name="description") val description: String,
    @Json(name="tag") val tag: String,
    @Json(name="currency") val currency: String,
    @Json(name="price") val price: Double,
    @Json(name="quantity") val quantity: Int,
    @Json(name="sold") val sold: Int,
    @Json(name="isRecharge") val isRecharge: Boolean,
    @Json(name="returnUrl") val returnUrl: String,
    @Json(name="state") val state: String
)
