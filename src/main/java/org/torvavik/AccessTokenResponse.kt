package org.torvavik

import com.squareup.moshi.Json

/**
 * The OAuth token endpoint's answer. On failure only error and errorDescription are set.
 */
data class AccessTokenResponse(
    @Json(name = "access_token") val accessToken: String?,
    @Json(name = "id_token") val idToken: String?,
    @Json(name = "refresh_token") val refreshToken: String?,
    @Json(name = "expires_in") val expiresIn: Int?,
    @Json(name = "scope") val scope: String?,
    @Json(name = "token_type") val tokenType: String?,
    @Json(name = "error") val error: String?,
    @Json(name = "error_description") val errorDescription: String?
)
