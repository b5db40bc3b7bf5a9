/*
 * Covers login and the stored session. The tests check that a saved session opens home on the next
 * launch, that wrong and right passwords behave differently, that log out asks first, and that a
 * second sign-in expires the session. session re-reads the current environment's preferences on
 * each access, where the access token and user name are kept. onLogin takes the login button's
 * presence as being on the login screen, and logInToHome signs in and waits for it to go.
 */
package com.velvonia.yomidemo.jobs

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.MainActivity
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.NetReqMgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

class LoginJobTest : AppTest() {
    private val session get() = EnvironmentPreferences.current(app)

    private fun onLogin(controller: ActivityController<MainActivity>) = controller.get().findViewById<View>(R.id.login_button) != null

    private fun logInToHome(controller: ActivityController<MainActivity>) {
        logIn(controller)
        waitUntil("home") { !onLogin(controller) }
    }

    private fun dialogWith(text: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).any { shown -> text in shown } }

    @Test
    fun startShowsLoginAndASavedSessionOpensHome() {
        // A stored session with a blank token is no session.
        session.edit().putString("access_token", " ").putString("user_info_name", "Alice Chen").commit()
        val first = launch()
        assertEquals("Yomi Demo", first.get().findViewById<TextView>(R.id.login_logo).text.toString())
        logInToHome(first)
        // The first activity is destroyed so the second launch starts only from what was saved.
        first.pause().stop().destroy()

        val next = launch()
        // Home opens straight away from the stored token.
        assertFalse(onLogin(next))
        tapImage(screen(next), R.drawable.ic_home_profile)
        waitUntil("the restored user") { findText(screen(next), "Alice Chen") != null }
    }

    @Test
    fun logInSavesTheSessionAndLogOutAsksThenReturnsToLogin() {
        val controller = launch()
        // A wrong password leaves the screen on login with a failure toast.
        logIn(controller, password = "wrong")
        waitUntil("failure toast") { findText(screen(controller), "Login failed: Invalid username or password") != null }
        assertTrue(onLogin(controller))

        logInToHome(controller)
        assertFalse(session.getString("access_token", null).isNullOrBlank())
        tapImage(screen(controller), R.drawable.ic_home_profile)
        tapImage(screen(controller), R.drawable.ic_my_logout)
        // The confirm dialog is found by its warning text, and its Log out button is clicked
        // directly.
        val confirm = checkNotNull(dialogWith("Your persisted session will be cleared."))
        views(confirm.window!!.decorView).first { it is Button && it.text == "Log out" }.performClick()
        assertTrue(onLogin(controller))
        assertNull(session.getString("access_token", null))
        // After log out the token is removed and the account field holds ACCOUNT again.
        assertEquals(ACCOUNT, controller.get().findViewById<EditText>(R.id.login_account).text.toString())
    }

    @Test
    fun signingInElsewhereExpiresTheSessionAndCountsDownToLogin() {
        val first = launch()
        logInToHome(first)
        first.pause().stop().destroy()
        // A second sign-in for the same account, made directly through NetReqMgr, is what the next
        // launch meets as an expired session.
        NetReqMgr.loginWithPassword(ACCOUNT, PASSWORD)

        // Home's banner skeleton asks for every frame: frames that moved the clock on their own
        // would run the countdown out unseen.
        ShadowChoreographer.setPaused(true)
        val controller = launch()
        waitUntil("expiry dialog") { dialogWith("Authorization Expired") != null }
        val dialog = dialogWith("Authorization Expired")!!
        // With frames paused, the countdown still reads 4 seconds when first checked.
        assertTrue(texts(dialog.window!!.decorView).any { it.endsWith("Redirecting to login in 4 seconds.") })
        assertNull(session.getString("access_token", null))
        // Back does not skip the countdown.
        dialog.onBackPressed()
        // The dialog stays and login does not open after back.
        assertTrue(dialog.isShowing && !onLogin(controller))
        // Login appears only when the countdown ends, and by then the dialog is closed.
        waitUntil("login after the countdown") { onLogin(controller) }
        assertFalse(dialog.isShowing)
    }
}
