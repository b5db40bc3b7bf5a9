/*
 * Groups a game's offline package URL, index file, auth request URL, redirect URL and data for
 * debugging.
 */
package com.velvonia.yomidemo.game

import java.io.File

data class OfflinePackageDebugInfo(
    val gameName: String,
    val packageUrl: String,
    val indexFile: File,
    val authRequestUrl: String,
    val redirectUrl: String,
    val data: String,
)
