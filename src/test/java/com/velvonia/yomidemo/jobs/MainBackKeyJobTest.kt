/*
 * Walks the back key through the main activity. On login, back asks to exit, and Cancel keeps the
 * activity. After sign-in, back closes search, leaves the activity page for the profile and then
 * returns home, where it asks again and Confirm finishes the activity. exitDialog finds the shown
 * dialog by its "Exit Game" text, and image finds a shown ImageView by the drawable resource it
 * was created from.
 */
package com.velvonia.yomidemo.jobs

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.ui.ActivityPageView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainBackKeyJobTest : AppTest() {
    private fun exitDialog(): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && "Exit Game" in texts(it.window!!.decorView) }

    private fun image(root: View, drawable: Int): View =
        views(root).first { it is ImageView && it.isShown && it.drawable?.let { d -> shadowOf(d).createdFromResId } == drawable }

    private fun button(dialog: Dialog, text: String) = views(dialog.window!!.decorView).first { it is Button && it.text == text }

    @Test
    fun backClosesTheActivityPageReturnsHomeAndAsksBeforeLeaving() {
        val controller = launch()
        val activity = controller.get()
        val back = { activity.onBackPressedDispatcher.onBackPressed() }
        // On login, back asks; Cancel stays.
        back()
        tap(button(checkNotNull(exitDialog()), "Cancel"))
        assertFalse(activity.isFinishing)

        logIn(controller)
        waitUntil("home") { findText(screen(controller), "Search games...") != null }
        tap(findText(screen(controller), "Search games...")!!)
        // Opening search hides the search box text, so its return after back shows search closed.
        assertNull(findText(screen(controller), "Search games..."))
        back()
        assertNotNull(findText(screen(controller), "Search games..."))

        tap(image(screen(controller), R.drawable.ic_home_profile))
        waitUntil("my activity") { findText(screen(controller), "Spring Festival") != null }
        tap(findText(screen(controller), "Spring Festival")!!)
        assertTrue(views(screen(controller)).any { it is ActivityPageView })
        back()
        assertFalse(views(screen(controller)).any { it is ActivityPageView })
        // Back from the activity page lands on the profile, which shows the user's name.
        assertNotNull(findText(screen(controller), "Alice Chen"))
        back()
        assertNotNull(findText(screen(controller), "Search games..."))

        back()
        tap(button(checkNotNull(exitDialog()), "Confirm"))
        assertTrue(activity.isFinishing)
    }
}
