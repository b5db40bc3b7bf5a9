/*
 * Calls OfflinePackageGameWebView.fetchRedirectData against the games server with a code from
 * NetReqMgr.getPlatAuthCode. A valid launch URL gives the redirect and its data parameter; each
 * failing case gives null.
 */
package com.velvonia.yomidemo.game

import android.net.Uri
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.mgr.NetReqMgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OfflinePackageGameWebViewTest : AppTest() {
    @Test
    fun fetchRedirectDataGivesTheResolvedRedirectAndItsDataOrNull() {
        val code = NetReqMgr.getPlatAuthCode(platUserId = ALICE_ID, nickname = "alice", avatar = "")
        val result = OfflinePackageGameWebView.fetchRedirectData(
            "https://games.example/lucky_dice/?platAuthCode=$code&platUserId=$ALICE_ID&lang=en",
        )!!
        // The stand-in's Location is relative; the result is absolute.
        val redirect = Uri.parse(result.redirectUrl)
        // clearQuery strips the data parameter, so only scheme, host and path are compared.
        assertEquals("https://games.example/lucky_dice/index.html", redirect.buildUpon().clearQuery().build().toString())
        assertEquals(redirect.getQueryParameter("data"), result.data)

        // Null for a rejected code, a port nothing listens on, and a URL that is not http.
        assertNull(OfflinePackageGameWebView.fetchRedirectData("https://games.example/lucky_dice/?platAuthCode=wrong"))
        assertNull(OfflinePackageGameWebView.fetchRedirectData("https://cdn.example:1/lucky_dice/"))
        assertNull(OfflinePackageGameWebView.fetchRedirectData("file:///android_asset/index.html"))
    }

    private companion object {
        const val ALICE_ID = "0f8c2d4e-1a3b-4c5d-8e9f-a1b2c3d4e5f6"
    }
}
