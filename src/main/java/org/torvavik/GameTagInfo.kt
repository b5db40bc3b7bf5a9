/*
 * Immutable record of one game tag with seven required JSON properties; each @Json name equals its
 * Kotlin property, and @JsonClass registers it for Moshi.
 */
package org.torvavik

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GameTagInfo(
    @Json(name = "owner") val owner: String,
    @Json(name = "name") val name: String,
    @Json(name = "createdTime") val createdTime: String,
    @Json(name = "displayName") val displayName: String,
    @Json(name = "description") val description: String,
    @Json(name = "index") val index: Int,
    @Json(name = "state") val state: String
)
