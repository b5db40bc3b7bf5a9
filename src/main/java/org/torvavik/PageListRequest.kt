/*
 * Holds one listing request's owner, paging, filter and sort settings, and turns them into query
 * parameters on a given base URL. The query keys "p" and "pageSize" carry page and limit, which
 * differ from the JSON property names.
 */
package org.torvavik

import com.squareup.moshi.JsonClass
import okhttp3.HttpUrl

@JsonClass(generateAdapter = true)
data class PageListRequest(
    val owner: String,
    val page: Int,
    val limit: Int,
    val field: String,
    val value: String,
    val sortField: String,
    val sortOrder: String
) {
    /**
     * OkHttp's addQueryParameter appends each key and encodes its value, so a base URL that
     * already has one of these keys ends up with both copies.
     */
    fun toHttpUrl(httpUrl: HttpUrl): HttpUrl {
        return httpUrl.newBuilder()
            .addQueryParameter("owner", owner)
            .addQueryParameter("p", page.toString())
            .addQueryParameter("pageSize", limit.toString())
            .addQueryParameter("field", field)
            .addQueryParameter("value", value)
            .addQueryParameter("sortField", sortField)
            .addQueryParameter("sortOrder", sortOrder)
            .build()
    }
}
