package com.velvonia.yomidemo.jobs

import android.widget.EditText
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class LoginJobTest : AppTest() {
    @Test
    fun logInShowsHomeAndAWrongPasswordShowsTheSignInMessage() {
        val controller = launch()
        assertNotNull(controller.get().findViewById(R.id.login_button))
        logIn(controller, password = "wrong")
        waitUntil("failure toast") { findText(screen(controller), "Login failed: Invalid username or password") != null }

        logIn(controller)
        waitUntil("home") { controller.get().findViewById<android.view.View>(R.id.login_button) == null }
        assertEquals(ACCOUNT, com.velvonia.yomidemo.mgr.EnvironmentPreferences.current(app).getString("last_login_account", null))
    }
}
