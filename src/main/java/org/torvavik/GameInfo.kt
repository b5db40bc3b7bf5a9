/*
 * Maps one game record from JSON through Moshi into plain values, including text, string lists,
 * integer indices and optional flags, with createdTime kept as an unparsed string.
 */
package org.torvavik

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GameInfo(
    @Json(name = "owner") val owner: String,
    @Json(name = "name") val name: String,
    @Json(name = "createdTime") val createdTime: String,
    @Json(name = "displayName") val displayName: String,
    @Json(name = "image") val image: String,
    @Json(name = "bannerBackgroundImage") val bannerBackgroundImage: String?,
    @Json(name = "trendingIcon") val trendingIcon: String?,
    @Json(name = "videoUrl") val videoUrl: String?,
    @Json(name = "offlinePackageUrl") val offlinePackageUrl: String?,
    @Json(name = "recommendTags") val recommendTags: List<String>?,
    @Json(name = "recommendTagsDisplayName") val recommendTagsDisplayName: List<String>?,
    @Json(name = "hotIndex") val hotIndex: Int?,
    @Json(name = "newIndex") val newIndex: Int?,
    @Json(name = "bannerIndex") val bannerIndex: Int?,
    @Json(name = "isHot") val isHot: Boolean?,
    @Json(name = "isNew") val isNew: Boolean?,
    @Json(name = "isBanner") val isBanner: Boolean?,
    @Json(name = "detail") val detail: String,
    @Json(name = "description") val description: String,
    @Json(name = "tag") val tag: String,
    @Json(name = "mode") val mode: List<String>,
    @Json(name = "language") val language: List<String>,
    @Json(name = "gameUrl") val gameUrl: String,
    @Json(name = "index") val index: Int,
    @Json(name = "gameType") val gameType: String,
    @Json(name = "state") val state: String
)
