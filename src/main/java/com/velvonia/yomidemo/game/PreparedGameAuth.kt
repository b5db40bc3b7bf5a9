/*
 * Value holder for an auth code, auth URL, redirect URL and redirect data.
 */
package com.velvonia.yomidemo.game

data class PreparedGameAuth(
    val platAuthCode: String,
    val authGameUrl: String,
    val redirectUrl: String,
    val redirectData: String,
)
