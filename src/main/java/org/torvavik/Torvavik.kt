package org.torvavik

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

/**
 * Client of the Torvavik server at config.endpoint. Every call blocks, so run it off the main
 * thread. The API answers {"status": "ok" | "error", "msg": ..., "data": ...}; HTTP 401 means the
 * token is not or no longer valid and throws TorvavikApiException. Any other failure throws an
 * IOException or IllegalStateException carrying the server's message.
 */
class Torvavik(private val config: TorvavikConfig) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * GameInfo, GameTagInfo and Payment resolve to their adapters in this package through
     * @JsonClass; the other classes are read by reflection, added last.
     */
    private val moshi = Moshi.Builder()
        .add(Types.newParameterizedType(List::class.java, String::class.java), FlexibleStringListJsonAdapter())
        .addLast(KotlinJsonAdapterFactory())
        .build()

    private val envelopeOptions = JsonReader.Options.of("status", "msg", "data")

    fun getSignInUrl(scope: String, state: String): String =
        url("login/oauth/authorize").newBuilder()
            .addQueryParameter("client_id", config.clientId)
            .addQueryParameter("response_type", "code")
            .addQueryParameter("redirect_uri", config.redirectUri)
            .addQueryParameter("scope", scope)
            .addQueryParameter("state", state)
            .build()
            .toString()

    /**
     * OAuth password grant. A rejected sign-in (wrong password, unknown client) throws with the
     * server's error_description as its message.
     */
    fun requestOauthAccessTokenWithPassword(username: String, password: String): AccessTokenResponse {
        val body = FormBody.Builder()
            .add("grant_type", "password")
            .add("client_id", config.clientId)
            .add("username", username)
            .add("password", password)
            .add("scope", "openid profile")
            .build()
        val request = Request.Builder().url(url("api/login/oauth/access_token")).post(body).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val token = runCatching { moshi.adapter(AccessTokenResponse::class.java).fromJson(text) }.getOrNull()
            if (token?.error != null) {
                throw IllegalStateException(token.errorDescription ?: token.error)
            }
            if (!response.isSuccessful || token == null || token.accessToken.isNullOrBlank()) {
                throw IOException("Sign-in failed: HTTP ${response.code}")
            }
            return token
        }
    }

    /** Accepts the access token or the ID token of the current sign-in. */
    fun getUserInfo(token: String): UserInfo =
        execute(get(url("api/userinfo"), token)) { text ->
            moshi.adapter(UserInfo::class.java).fromJson(text) ?: throw IOException("Empty user info")
        }

    /** A null filter is not sent; gameType goes as the list's field and value. */
    fun getGameList(
        token: String,
        page: Int,
        limit: Int,
        gameType: String?,
        hasVideo: Boolean?,
        hasRecommendTags: Boolean?,
        isHot: Boolean?,
        isNew: Boolean?,
        isBanner: Boolean?,
        isHotOrNew: Boolean?
    ): List<GameInfo> {
        val filters = mapOf(
            "hasVideo" to hasVideo,
            "hasRecommendTags" to hasRecommendTags,
            "isHot" to isHot,
            "isNew" to isNew,
            "isBanner" to isBanner,
            "isHotOrNew" to isHotOrNew
        )
        val url = PageListRequest(
            config.organizationName, page, limit,
            if (gameType == null) "" else "gameType", gameType.orEmpty(), "index", "ascend"
        ).toHttpUrl(url("api/get-games")).newBuilder().apply {
            filters.forEach { (name, value) -> if (value != null) addQueryParameter(name, value.toString()) }
        }.build()
        return execute(get(url, token)) { data(it, listAdapter(GameInfo::class.java)) }
    }

    fun getRecommendTagList(token: String): List<GameTagInfo> {
        val url = url("api/get-recommend-tags").newBuilder()
            .addQueryParameter("owner", config.organizationName)
            .build()
        return execute(get(url, token)) { data(it, listAdapter(GameTagInfo::class.java)) }
    }

    fun getProductList(token: String, page: Int, limit: Int): List<ProductInfo> {
        val url = PageListRequest(config.organizationName, page, limit, "", "", "", "")
            .toHttpUrl(url("api/get-products"))
        return execute(get(url, token)) { data(it, listAdapter(ProductInfo::class.java)) }
    }

    /** Creates an order for the product; the payment provider settles it, not this call. */
    fun buyProduct(token: String, productId: String, providerName: String, displayName: String): Payment {
        val url = url("api/buy-product").newBuilder()
            .addQueryParameter("id", "${config.organizationName}/$productId")
            .addQueryParameter("providerName", providerName)
            .addQueryParameter("displayName", displayName)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(ByteArray(0).toRequestBody())
            .build()
        return execute(request) { data(it, moshi.adapter(Payment::class.java)) }
    }

    private fun url(path: String): HttpUrl = (config.endpoint.trimEnd('/') + "/" + path).toHttpUrl()

    private fun get(url: HttpUrl, token: String): Request =
        Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()

    private fun <T> listAdapter(type: Class<T>): JsonAdapter<List<T>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, type))

    private fun <T> execute(request: Request, read: (String) -> T): T {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.code == 401) {
                throw TorvavikApiException(message(text) ?: "Authorization expired")
            }
            if (!response.isSuccessful) {
                throw IOException(message(text) ?: "Torvavik HTTP ${response.code}")
            }
            return read(text)
        }
    }

    /** The data of an "ok" answer; an "error" answer throws with its msg. */
    private fun <T> data(text: String, adapter: JsonAdapter<T>): T {
        var status: String? = null
        var msg: String? = null
        var data: T? = null
        val reader = JsonReader.of(Buffer().writeUtf8(text))
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(envelopeOptions)) {
                0 -> status = reader.nextString()
                1 -> msg = reader.readJsonValue()?.toString()
                2 -> data = adapter.nullSafe().fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (status != "ok") throw IllegalStateException(msg?.ifBlank { null } ?: "Torvavik status $status")
        return data ?: throw IOException("Torvavik answer without data")
    }

    /** The msg of an error answer, or null when the body has none. */
    private fun message(text: String): String? =
        runCatching {
            (moshi.adapter(Any::class.java).fromJson(text) as? Map<*, *>)?.get("msg") as? String
        }.getOrNull()?.ifBlank { null }
}
