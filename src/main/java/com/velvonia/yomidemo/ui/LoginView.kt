/*
 * Inflates the login screen and wires its behaviour: it restores the last saved account, restyles
 * the input fields on focus, reveals the password while the eye is held, and opens environment
 * settings after five quick taps on the splash image. Tapping login disables the button and hands
 * the trimmed account, the raw password and an unlock Runnable to Callback.onLogin. The button
 * stays disabled until that Runnable is run. Account names are masked in logs, and only the
 * password length is logged.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.text.method.PasswordTransformationMethod

import com.velvonia.yomidemo.EnvironmentRestartActivity
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.WebViewDataCleaner

class LoginView(
    private val context: Context,
    private val callback: Callback
) {

    /**
     * Implementations must eventually run unlock on the main thread to re-enable the login button,
     * whether login succeeds or fails.
     */
    interface Callback {
        fun onLogin(username: String, password: String, unlock: Runnable)
    }

    fun create(): View {
        Log.d(TAG, "create login page")
        val root = LayoutInflater.from(context)
            .inflate(R.layout.activity_login, null, false)
        val settings = root.findViewById<ImageView>(R.id.login_settings_button)
        val splash = root.findViewById<ImageView>(R.id.login_splash)
        val logo = root.findViewById<TextView>(R.id.login_logo)
        val accountContainer = root.findViewById<View>(R.id.login_account_container)
        val account = root.findViewById<EditText>(R.id.login_account)
        val passwordContainer = root.findViewById<View>(R.id.login_password_container)
        val password = root.findViewById<EditText>(R.id.login_password)
        val passwordEye = root.findViewById<ImageView>(R.id.login_password_eye)
        val login = root.findViewById<TextView>(R.id.login_button)
        val preferences = EnvironmentPreferences.current(context)
        account.setText(preferences.getString(KEY_LAST_LOGIN_ACCOUNT, "") ?: "")
        // Puts the cursor after the restored account text.
        account.setSelection(account.text?.length ?: 0)
        Log.d(TAG, "restore last account=${maskAccount(account.text?.toString())}")
        configureInputFocusStyle(account, accountContainer)
        configureInputFocusStyle(password, passwordContainer)
        configurePasswordReveal(password, passwordEye)
        logo.text = loginTitle(AppConfig.currentEnv)
        Log.d(TAG, "initial env=${AppConfig.currentEnv}")
        settings.visibility = View.GONE
        configureHiddenSettingsEntry(splash, logo)
        login.setOnClickListener {
            // Restores the button to its idle state; it is handed to the callback, which decides
            // when a retry is allowed.
            val reset = Runnable {
                login.isEnabled = true
                login.text = "Login"
                Log.d(TAG, "login button reset")
            }
            // Disabled before the callback runs, so repeated taps cannot start a second login
            // while one is pending.
            login.isEnabled = false
            login.text = "Signing in..."
            val accountText = account.text.toString().trim()
            val passwordText = password.text.toString()
            Log.d(
                TAG,
                "login clicked, account=${maskAccount(accountText)}, " +
                    "passwordLength=${passwordText.length}, env=${AppConfig.currentEnv}"
            )
            try {
                callback.onLogin(accountText, passwordText, reset)
            } catch (e: Exception) {
                // If callback throws, still reset button so user can retry
                Log.e(TAG, "login callback threw exception: ${e.message}", e)
                reset.run()
            }
        }
        return root
    }

    private fun configureHiddenSettingsEntry(splash: ImageView, logo: TextView) {
        var clickCount = 0
        var lastClickTime = 0L

        splash.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Each tap within 1200 ms of the previous one extends the streak, and a longer gap
            // restarts it at 1. Five taps 300 ms apart open settings on the fifth; a 1500 ms pause
            // after the third tap starts the count over.
            clickCount = if (now - lastClickTime <= HIDDEN_SETTINGS_CLICK_INTERVAL_MS) {
                clickCount + 1
            } else {
                1
            }
            lastClickTime = now

            if (clickCount >= HIDDEN_SETTINGS_CLICK_COUNT) {
                // Reset so the next streak starts from zero once settings are opened.
                clickCount = 0
                lastClickTime = 0L
                Log.d(TAG, "hidden settings entry opened")
                openSettings(logo)
            }
        }
    }

    private fun openSettings(logo: TextView) {
        LoginSettingsDialog.show(context) { env, heightRange, debugConsoleMode, shouldRestart ->
            Log.d(TAG, "settings saved, env=$env, heightRange=$heightRange, debugConsoleMode=$debugConsoleMode")
            // When the saved settings need a restart, the activity is restarted instead of
            // updating the title; on Android versions before 9 the WebView data is cleared first.
            if (shouldRestart) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    WebViewDataCleaner.clear(context)
                }
                EnvironmentRestartActivity.restart(context)
                return@show
            }
            logo.text = loginTitle(env)
        }
    }

    private fun configureInputFocusStyle(input: EditText, container: View) {
        input.setOnFocusChangeListener { _, hasFocus ->
            container.setBackgroundResource(
                if (hasFocus) R.drawable.bg_login_field_focused else R.drawable.bg_login_field
            )
        }
    }

    private fun configurePasswordReveal(password: EditText, eye: ImageView) {
        password.transformationMethod = PasswordTransformationMethod.getInstance()
        // Returning true consumes the touch sequence, so the eye receives ACTION_UP or
        // ACTION_CANCEL and can mask the password again.
        eye.setOnTouchListener { _, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    password.transformationMethod = null
                    // Keeps the cursor at the end after switching the transformation method.
                    password.setSelection(password.text?.length ?: 0)
                }
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    password.transformationMethod = PasswordTransformationMethod.getInstance()
                    password.setSelection(password.text?.length ?: 0)
                }
            }
            true
        }
        // Re-masks the password on any release over the field itself, and returns false so the
        // EditText still handles the touch normally.
        password.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP ||
                event.action == android.view.MotionEvent.ACTION_CANCEL
            ) {
                password.transformationMethod = PasswordTransformationMethod.getInstance()
                password.setSelection(password.text?.length ?: 0)
            }
            false
        }
    }

    companion object {
        private const val HIDDEN_SETTINGS_CLICK_COUNT = 5
        private const val HIDDEN_SETTINGS_CLICK_INTERVAL_MS = 1200L
        private const val TAG = "LoginView"
        const val KEY_LAST_LOGIN_ACCOUNT = "last_login_account"

        /**
         * Unknown environments fall back to the demo title.
         */
        private fun loginTitle(env: String): String = when (env) {
            AppConfig.ENV_DEMO -> "Yomi Demo"
            AppConfig.ENV_210 -> "Yomi 210"
            AppConfig.ENV_TEST -> "Yomi Test"
            AppConfig.ENV_INTERNAL_TEST -> "Yomi 内网测试"
            else -> "Yomi Demo"
        }

        /**
         * Keeps at most four characters of an account for logs: "bob" becomes "b***", "alice123"
         * becomes "al***23", and blank input gives "<empty>".
         */
        private fun maskAccount(account: String?): String {
            val value = account.orEmpty()
            if (value.isBlank()) {
                return "<empty>"
            }
            return if (value.length <= 4) {
                "${value.take(1)}***"
            } else {
                "${value.take(2)}***${value.takeLast(2)}"
            }
        }
    }

}
