package com.velvonia.yomidemo.jobs

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.MainActivity
import com.velvonia.yomidemo.R
import org.robolectric.android.controller.ActivityController

/** Jobs that start signed in: the login screen filled in as a user does. */
abstract class SignedInTest : AppTest() {
    fun signIn(account: String = ACCOUNT, password: String = PASSWORD): ActivityController<MainActivity> {
        val controller = launch()
        logIn(controller, account, password)
        waitUntil("home", 60_000) { controller.get().findViewById<View>(R.id.login_button) == null }
        return controller
    }

    fun waitForText(root: View, text: String) = waitUntil("\"$text\"", 30_000) { findText(root, text) != null }

    fun dialogView(): View = latestDialog()!!.window!!.decorView

    fun recycler(root: View): RecyclerView = views(root).filterIsInstance<RecyclerView>().first { it.isShown }

    /** The stand-in's games whose cards (or banner) the view shows, in screen order. */
    fun gamesShown(root: View): List<String> = texts(root).filter { it in GAMES }

    companion object {
        val GAMES = listOf(
            "Treasure Spin", "Dragon Fishing", "Rocket Crash", "Golden Poker", "Neon Runner",
            "Lucky Dice", "Ocean Quest", "Fortune Wheel", "Stadium Live",
        )
    }
}
