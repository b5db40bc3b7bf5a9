/*
 * Immutable pair of a data string and a redirect URL.
 */
package com.velvonia.yomidemo.game

data class AuthRedirectResult(val data: String, val redirectUrl: String)
