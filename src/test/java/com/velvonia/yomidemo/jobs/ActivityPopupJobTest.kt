/*
 * Drives the activity popup end to end. After sign-in and the game list, a poster dialog appears;
 * its buttons save read and dismissed state on the server and open an ActivityPageView whose
 * WebView loads the activity page. The page's yomidemo links open GameWebViewActivity only with a
 * user gesture, and the profile screen lists the activity. The second test moves the activity's
 * end through moveActivityEnd and checks that tapping the entry after that time shows a toast
 * instead of the page.
 */
package com.velvonia.yomidemo.jobs

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.game.GameWebViewActivity
import com.velvonia.yomidemo.mgr.ActivityPopup
import com.velvonia.yomidemo.mgr.ActivityPopupApi
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.ui.ActivityPageView
import java.time.Instant
import java.time.temporal.ChronoUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActivityPopupJobTest : AppTest() {
    @Test
    fun posterAfterTheUpdateCheckOpensTheActivityPageItsGameLinkAndMyActivity() {
        val controller = launch()
        val activity = controller.get()
        // Android gives the resumed activity's window the focus that the popup waits for.
        controller.windowFocusChanged(true)
        // carol: the stand-in keeps the popup state this test saves for as long as it runs.
        logIn(controller, "carol", "carol-pass-3")
        waitUntil("game list") { "Treasure Spin" in texts(screen(controller)) }
        // latestDialog returns only a dialog that is showing, so this waits until the poster's
        // dialog is on screen with its Learn more button.
        waitUntil("poster") { latestDialog()?.let { findText(it.window!!.decorView, "Learn more") } != null }
        val popup = latestDialog()!!.window!!.decorView
        val poster = views(popup).filterIsInstance<ImageView>().single { it.contentDescription == "Spring Festival" }
        // The poster image was decoded, as its height shows.
        assertEquals(800, (poster.drawable as BitmapDrawable).bitmap.height)
        // Don't show again is clicked before Learn more, so both choices are made before the
        // dialog closes.
        clickText(popup, "Don't show again")
        clickText(popup, "Learn more")
        waitUntil("activity page") { views(screen(controller)).any { it is ActivityPageView } }
        assertNull(latestDialog())

        // The page the app hands its WebView, and the state saved for the account.
        val page = views(screen(controller)).single { it is ActivityPageView }
        val webView = views(page).filterIsInstance<WebView>().single()
        assertEquals("https://activity.example/spring/index.html", shadowOf(webView).lastLoadedUrl)
        // The current environment's saved access token authorises the direct API call.
        val token = EnvironmentPreferences.current(app).getString("access_token", null)!!
        var saved: ActivityPopup? = null
        var asking = false
        // getCurrent answers by callback, so asking keeps a second request from starting while one
        // is out. Each poll starts at most one request, and saved holds the latest answer until
        // read and dismissed are both true.
        waitUntil("state saved") {
            if (!asking) {
                asking = true
                ActivityPopupApi.getCurrent(token) { saved = it; asking = false }
            }
            saved?.run { read && dismissed } == true
        }

        // The page's game link, tapped by the user, opens the game; the same link without a
        // gesture (a script navigation) is refused.
        val client = shadowOf(webView).webViewClient
        // shouldOverrideUrlLoading returns true for the app link in both cases, so the started
        // activity, not the return value, tells them apart.
        assertTrue(client.shouldOverrideUrlLoading(webView, tap("yomidemo://play-game?name=treasure_spin", gesture = false)))
        // nextStartedActivity takes from the queue, so null here means the link without a gesture
        // started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, tap("yomidemo://play-game?name=treasure_spin")))
        val game = shadowOf(activity).nextStartedActivity
        assertEquals(GameWebViewActivity::class.java.name, game.component!!.className)
        assertEquals("treasure_spin", game.getStringExtra("game_name"))
        // Pausing and resuming stands for returning from the game before the next taps.
        controller.pause().resume()

        // My activity on the products screen: shown read, opening it loads the page again.
        tap(views(page).filterIsInstance<ImageView>().single { it.contentDescription == "Back" })
        // The profile icon, found by its drawable resource, opens the products screen with my
        // activity.
        tap(views(screen(controller)).filterIsInstance<ImageView>().first {
            shadowOf(it.drawable).createdFromResId == R.drawable.ic_home_profile
        })
        waitUntil("my activity") { findText(screen(controller), "Spring Festival") != null }
        // No unread marker, since Learn more on the poster already marked the activity read.
        assertTrue(views(screen(controller)).none { it.isShown && it.contentDescription == "Unread activity" })
        tap(findText(screen(controller), "Spring Festival")!!)
        val again = views(screen(controller)).single { it is ActivityPageView }
        assertEquals(
            "https://activity.example/spring/index.html",
            shadowOf(views(again).filterIsInstance<WebView>().single()).lastLoadedUrl,
        )
    }

    // An activity that ends while its entry shows on products gives its toast.
    @Test
    fun anActivityThatHasEndedSinceItsEntryShowedGivesItsToast() {
        val controller = launch()
        logIn(controller, "bob", "bob-pass-2")
        waitUntil("home") { controller.get().findViewById<View>(R.id.login_button) == null }
        // Truncated to whole seconds, so the ISO string sent has no fraction and end lies two to
        // three seconds ahead.
        val end = Instant.now().plusSeconds(3).truncatedTo(ChronoUnit.SECONDS)
        moveActivityEnd(end.toString())
        try {
            tapImage(screen(controller), R.drawable.ic_home_profile)
            waitUntil("my activity") { findText(screen(controller), "Spring Festival") != null }
            // Waits on the real clock until the end has passed, so the entry was shown while the
            // activity ran and is tapped after it ended.
            while (Instant.now() <= end) Thread.sleep(100)
            tap(findText(screen(controller), "Spring Festival")!!)
            assertTrue(texts(screen(controller)).contains("This activity has ended"))
            assertTrue(views(screen(controller)).none { it is ActivityPageView })
        } finally {
            // The finally restores a far-off end even after a failure, so the activity keeps
            // running for other tests.
            moveActivityEnd("2099-12-31T23:59:59Z")
        }
    }

    /** The organizer moves the activity's end on Torvavik. */
    private fun moveActivityEnd(endAt: String) {
        val token = EnvironmentPreferences.current(app).getString("access_token", null)!!
        // Sent with the user's bearer token and the activity id; check fails the test on any
        // unsuccessful answer.
        val request = Request.Builder().url("https://torvavik.example/api/update-activity-popup")
            .header("Authorization", "Bearer $token")
            .post("""{"activityId": 1001, "endAt": "$endAt"}""".toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    /**
     * Builds the WebResourceRequest a WebView would pass for a main-frame GET; gesture sets
     * hasGesture, the one field the tests vary.
     */
    private fun tap(url: String, gesture: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
