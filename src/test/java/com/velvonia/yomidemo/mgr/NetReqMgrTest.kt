/*
 * Walks one user session through UserInfoMgr, NetReqMgr and ProductsMgr against the server: a
 * rejected sign-in and an accepted one, two pages of the game list, the product list, balance
 * reads around an order, and a platform auth code. The managers run network work on a
 * single-thread executor and answer on the main looper, so each callback call is wrapped by await.
 * The order is created but never paid, so the balance reads 1500 before and after it.
 */
package com.velvonia.yomidemo.mgr

import android.os.Handler
import android.os.Looper
import com.velvonia.yomidemo.AppTest
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 3: the SDK client and the merchant calls against the stand-in, through the app's managers. */
class NetReqMgrTest : AppTest() {
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * The call receives await's setter as its callback, then polls up to 30 seconds; a result of
     * null counts as no answer yet.
     */
    private fun <T> await(what: String, call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        waitUntil(what, 30_000) { result != null }
        return result!!
    }

    @Test
    fun signsInSyncsTwoPagesAndProductsBuysUnpaidAndReadsBalanceAndGameCode() {
        val users = UserInfoMgr(EnvironmentPreferences.current(app), io, main)
        // A wrong password gives a result with no session and the server's message prefixed by
        // Login failed.
        val rejected = await<UserInfoMgr.LoginResult>("rejected sign-in") { users.login(ACCOUNT, "wrong", it) }
        assertNull(rejected.session)
        assertNull("a wrong password is no expired authorization", rejected.authenticationErrorMessage)
        assertEquals("Login failed: Invalid username or password", rejected.message)

        assertTrue(await<UserInfoMgr.LoginResult>("sign-in") { users.login(ACCOUNT, PASSWORD, it) }.sdkSuccess)
        // The token and user info are read back from the manager, so every later call depends on
        // this sign-in.
        val token = users.accessToken!!
        val user = users.currentTorvavikUserInfo!!
        assertEquals("0f8c2d4e-1a3b-4c5d-8e9f-a1b2c3d4e5f6", user.sub)

        // With a limit of 5, the nine games split into pages of 5 and 4, and their index fields
        // run from 1 to 9 across both pages without gaps or repeats.
        val pages = listOf(1, 2).map { NetReqMgr.getGameList(token, page = it, limit = 5) }
        assertEquals(listOf(5, 4), pages.map { it.size })
        assertEquals((1..9).toList(), pages.flatten().map { it.index })

        val products = ProductsMgr(io, main)
        assertTrue(await<ProductsMgr.SyncResult>("products") { products.sync(token, it) }.sdkSuccess)
        // Products come back in this fixed order, so index 3 below is diamond_3000.
        assertEquals(listOf("diamond_100", "diamond_500", "diamond_1200", "diamond_3000"), products.getProducts().map { it.name })

        // A local helper, so each balance read is a new request through refreshBalance.
        fun balance() = await<UserInfoMgr.BalanceResult>("balance") { users.refreshBalance(it) }.balance
        assertEquals(1500L, balance())
        val bought = await<ProductsMgr.BuyResult>("order") { products.buy(token, products.getProducts()[3], it) }
        assertEquals("diamond_3000", bought.payment!!.productName)
        assertEquals("Created", bought.payment!!.state)
        assertEquals("the order stays unpaid", 1500L, balance())

        // Only checks that a code comes back non-blank; its contents are not examined.
        assertTrue(NetReqMgr.getPlatAuthCode(user.sub!!, user.nickname!!, user.avatar!!).isNotBlank())
    }
}
