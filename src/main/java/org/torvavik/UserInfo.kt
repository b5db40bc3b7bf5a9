package org.torvavik

import com.squareup.moshi.Json

/**
 * The OpenID Connect user info of the signed-in user. sub is the user's ID. Every field may be
 * absent.
 */
data class UserInfo(
    @Json(name = "sub") val sub: String?,
    @Json(name = "iss") val iss: String?,
    @Json(name = "aud") val aud: String?,
    @Json(name = "name") val name: String?,
    @Json(name = "nickname") val nickname: String?,
    @Json(name = "picture") val avatar: String?,
    @Json(name = "email") val email: String?,
    @Json(name = "address") val address: String?,
    @Json(name = "phone") val phone: String?
)
