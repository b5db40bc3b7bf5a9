/*
 * Checks the hidden settings opened by tapping the login splash. Five taps within 1.2 s open a
 * dialog whose choices are stored per environment in EnvironmentPreferences, and confirming a new
 * environment restarts through EnvironmentRestartActivity. The first test plays that restart by
 * hand: it builds the restart activity from the started intent, takes its relaunch intent and
 * calls the application's onCreate again before starting MainActivity, as a new process would. The
 * @After method puts AppConfig back to the default environment so later tests do not start in
 * Test.
 */
package com.velvonia.yomidemo.jobs

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.EnvironmentRestartActivity
import com.velvonia.yomidemo.MainActivity
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HiddenSettingsJobTest : AppTest() {
    @After
    fun backToDemo() = AppConfig.applyEnv(AppConfig.DEFAULT_ENV)

    /**
     * The settings dialog is told apart from other shown dialogs by its "Game Adaptation Range"
     * text; null until the taps open it.
     */
    private fun settingsDialog(): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && "Game Adaptation Range" in texts(it.window!!.decorView) }

    @Test
    fun splashTapsOpenSettingsWhoseEnvironmentChangeRestartsIntoIt() {
        val controller = launch()
        val splash = controller.get().findViewById<View>(R.id.login_splash)
        // Taps more than 1.2 s apart start the count again.
        repeat(4) { splash.performClick() }
        // 1300 ms passes the 1.2 s window, so the first four taps are dropped and the next four
        // count from zero; together they would have reached five.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        repeat(4) { splash.performClick() }
        assertNull(settingsDialog())
        // The fifth tap within the new window opens the dialog.
        splash.performClick()

        val dialog = checkNotNull(settingsDialog()).window!!.decorView
        for (choice in listOf("Test", "Legacy: 50% 60% 70% 80% 90% 100%", "Open", "Confirm")) clickText(dialog, choice)
        // Only Test's preferences hold both choices, and Demo gets no console mode, so each
        // environment keeps its own settings.
        assertEquals(mapOf("game_height_range" to "legacy", "vconsole_mode" to "open"), EnvironmentPreferences.forEnv(app, "Test").all)
        assertFalse(EnvironmentPreferences.forEnv(app, "Demo").contains("vconsole_mode"))
        assertEquals("Test", EnvironmentPreferences.activeEnv(app))

        val restart = shadowOf(controller.get()).nextStartedActivity
        assertEquals(EnvironmentRestartActivity::class.java.name, restart.component?.className)
        // -1 as the default makes a missing old_pid extra fail instead of matching.
        assertEquals(Process.myPid(), restart.getIntExtra("old_pid", -1))
        assertTrue(controller.get().isFinishing)
        val restarter = Robolectric.buildActivity(EnvironmentRestartActivity::class.java, restart).setup().get()
        // The restart activity gets 250 ms of main looper time before its started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        val relaunch = shadowOf(restarter).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        // Masking with both flags checks that each is set and ignores any other flags on the
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(restarter.isFinishing)
        // The new process: the application starts from what is stored, then the launcher activity.
        AppConfig.applyEnv(AppConfig.DEFAULT_ENV)
        (app as Application).onCreate()
        val restarted = started(Robolectric.buildActivity(MainActivity::class.java, relaunch).setup()).get()
        // "Yomi Test" shows the relaunched app took the stored environment, not the default
        // applied just before onCreate.
        assertEquals("Yomi Test", restarted.findViewById<TextView>(R.id.login_logo).text.toString())
    }

    // Switching to an environment keeps the debug console mode saved for it.
    @Test
    fun environmentSwitchKeepsItsSavedDebugConsoleMode() {
        // commit writes synchronously, so the stored mode is in place before the app launches and
        // reads it.
        EnvironmentPreferences.forEnv(app, "Test").edit().putString("vconsole_mode", "close").commit()
        val splash = launch().get().findViewById<View>(R.id.login_splash)
        repeat(5) { splash.performClick() }
        val dialog = checkNotNull(settingsDialog()).window!!.decorView
        for (choice in listOf("Test", "Confirm")) clickText(dialog, choice)
        // Only Test and Confirm were picked, so the stored "close" mode stays untouched.
        assertEquals("close", EnvironmentPreferences.forEnv(app, "Test").getString("vconsole_mode", null))
    }
}
