/*
 * Calls the Torvavik SDK directly with the demo configuration to show how failures surface. A
 * token the server rejects throws TorvavikApiException carrying the server's message. Buying an
 * unknown product with a valid token throws IllegalStateException naming the missing product.
 */
package org.torvavik

import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.mgr.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TorvavikTest : AppTest() {
    /**
     * The demo organization here is the one that appears in the product error below.
     */
    private val sdk = Torvavik(TorvavikConfig(AppConfig.TORVAVIK_CLIENT_ID_DEMO, AppConfig.TORVAVIK_ORG_DEMO, "",
        AppConfig.TORVAVIK_ENDPOINT_DEMO, AppConfig.TORVAVIK_APP_NAME_DEMO))

    @Test
    fun onlyATokenTorvavikRefusesThrowsTorvavikApiException() {
        val expired = assertThrows(TorvavikApiException::class.java) { sdk.getRecommendTagList("not-a-token") }
        assertEquals("Authorization expired: the token is invalid", expired.responseMessage)
        val token = sdk.requestOauthAccessTokenWithPassword("bob", "bob-pass-2").accessToken!!
        val refused = assertThrows(IllegalStateException::class.java) { sdk.buyProduct(token, "no_such", "provider_dummy", "x") }
        assertEquals("The product: organization_YomiDemo/no_such does not exist", refused.message)
    }
}
