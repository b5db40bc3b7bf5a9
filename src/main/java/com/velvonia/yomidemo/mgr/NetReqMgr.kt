/*
 * Gives the app one entry point for its network calls. Most methods pass through to a Torvavik
 * client that is built from the current environment's AppConfig values and reused until that
 * environment changes. The two platform methods instead POST JSON through one shared OkHttp
 * client. Each checks the HTTP status and the body's code field and turns any failure into an
 * IllegalStateException. Both block the caller's thread until they finish or time out.
 */
package com.velvonia.yomidemo.mgr

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.torvavik.AccessTokenResponse
import org.torvavik.Torvavik
import org.torvavik.TorvavikConfig
import org.torvavik.GameInfo
import org.torvavik.GameTagInfo
import org.torvavik.Payment
import org.torvavik.ProductInfo
import org.torvavik.UserInfo
import org.json.JSONObject

object NetReqMgr {
  /**
   * Read without the lock on the fast path, so it is volatile to make a client stored by another
   * thread visible.
   */
  @Volatile
  private var cachedTorvavik: Torvavik? = null

  @Volatile
  private var cachedEnv: String? = null

  /**
   * The callTimeout of 15 s caps a whole call, so a slow server fails even when each phase stays
   * under its own limit.
   */
  private val client: OkHttpClient =
    OkHttpClient.Builder()
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(12, TimeUnit.SECONDS)
      .writeTimeout(12, TimeUnit.SECONDS)
      .callTimeout(15, TimeUnit.SECONDS)
      .build()

  private val torvavikLock = Any()

  // Returns the Torvavik client for the current environment, rebuilding it when the environment changes.
  private fun torvavik(): Torvavik {
    val envName = AppConfig.currentEnv
    // The env is read before the client and written after it, so a matching env never comes
    // with the previous environment's client.
    val cachedFor = cachedEnv
    val cached = cachedTorvavik
    if (cached != null && cachedFor == envName) return cached
    // Checked again under the lock so that threads racing past the fast path build only one client
    // per environment and the rest return the stored one.
    synchronized(torvavikLock) {
      val lockedCached = cachedTorvavik
      if (lockedCached != null && cachedEnv == envName) return lockedCached
      val created =
        Torvavik(
          TorvavikConfig(
            AppConfig.currentTorvavikClientId,
            AppConfig.currentTorvavikOrg,
            "",
            AppConfig.currentTorvavikEndpoint,
            AppConfig.currentTorvavikAppName,
          ),
        )
      cachedTorvavik = created
      cachedEnv = envName
      return created
    }
  }

  internal fun getSignInUrl(scope: String = "profile", state: String = "login"): String = torvavik().getSignInUrl(scope, state)

  internal fun loginWithPassword(
    username: String,
    password: String,
  ): AccessTokenResponse {
    getSignInUrl()
    return torvavik().requestOauthAccessTokenWithPassword(username, password)
  }

  internal fun getUserInfo(idToken: String): UserInfo = torvavik().getUserInfo(idToken)

  internal fun getGameList(
    token: String,
    page: Int = 1,
    limit: Int = 50,
    gameType: String? = null,
    hasVideo: Boolean? = null,
    hasRecommendTags: Boolean? = null,
    isHot: Boolean? = null,
    isNew: Boolean? = null,
    isBanner: Boolean? = null,
    isHotOrNew: Boolean? = null,
  ): List<GameInfo> =
    torvavik().getGameList(
      token,
      page,
      limit,
      gameType,
      hasVideo,
      hasRecommendTags,
      isHot,
      isNew,
      isBanner,
      isHotOrNew,
    )

  internal fun getRecommendTagList(token: String): List<GameTagInfo> = torvavik().getRecommendTagList(token)

  internal fun getProductList(
    token: String,
    page: Int = 1,
    limit: Int = 50,
  ): List<ProductInfo> = torvavik().getProductList(token, page, limit)

  // The payment provider is always the dummy provider, whatever providerName is passed.
  internal fun buyProduct(
    token: String,
    productId: String,
    providerName: String = "",
    displayName: String,
  ): Payment = torvavik().buyProduct(token, productId, "provider_dummy", displayName)

  internal fun getPlatAuthCode(
    platUserId: String,
    nickname: String,
    avatar: String,
  ): String {
    val url = AppConfig.currentPlatUrl.trimEnd(*charArrayOf()) + AppConfig.CODE_API
    val body =
      JSONObject()
        .put("platUserId", platUserId)
        .put("nickname", nickname)
        .put("avatar", avatar)
        .toString()

    val request =
      Request.Builder()
        .url(url)
        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    // The use block closes the response on every path, including the throws below.
    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) {
        throw IllegalStateException("GetCode failed: HTTP ${response.code}")
      }
      val text = response.body?.string().orEmpty()
      val json = JSONObject(text)
      // A missing or non-numeric code becomes -1, which fails the check, since only 200 and 0
      // count as success.
      val code = json.optInt("code", -1)
      if (code != 200 && code != 0) {
        // The message comes from msg, else message, else a fallback text; for example, code=500
        // with neither key gives "GetCode response code=500".
        throw IllegalStateException(json.optString("msg", json.optString("message", "GetCode response code=$code")))
      }
      val gameCode = json.optJSONObject("data")?.optString("code")
      // optString yields an empty string when data has no code key, so the blank check catches
      // that as well as a missing data object.
      if (gameCode.isNullOrBlank()) {
        throw IllegalStateException("GetCode response missing code")
      }
      return gameCode
    }
  }

  internal fun getUserBalance(userUid: String): Long {
    val url = AppConfig.currentPlatUrl.trimEnd(*charArrayOf()) + AppConfig.BALANCE_API
    // The JSON is built by hand, so userUid goes through escapeJson to keep a quote or backslash
    // in it from ending the string.
    val body =
      """{"userUid":"${escapeJson(userUid)}"}"""

    val request =
      Request.Builder()
        .url(url)
        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) {
        throw IllegalStateException("GetUserInfoWithoutAuth failed: HTTP ${response.code}")
      }
      val text = response.body?.string().orEmpty()
      val json = JSONObject(text)
      val code = json.optInt("code", -1)
      if (code != 200 && code != 0) {
        throw IllegalStateException(json.optString("msg", json.optString("message", "GetUserInfoWithoutAuth response code=$code")))
      }
      val data = json.optJSONObject("data") ?: throw IllegalStateException("GetUserInfoWithoutAuth response missing balance")
      // optLong gives 0 when balance is absent or not a number, so such a reply reads as a zero
      // balance rather than an error.
      return data.optLong("balance")
    }
  }

  /**
   * Backslashes are doubled before quotes are escaped, because the other order would double the
   * backslash added before each quote. For example, a"b\ becomes a\"b\\.
   */
  private fun escapeJson(value: String): String =
    value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
}
