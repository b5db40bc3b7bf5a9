package com.velvonia.yomidemo

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.velvonia.yomidemo.mgr.NetworkStateMonitor
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app under Robolectric as Android runs it (YomiApplication from the manifest, the launcher
 * activity), with the stand-in servers of stubs/ answering its host names.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()

    // Before the test's own fields are made, so the SDK clients they build trust the stand-in.
    init {
        StandIn.start()
    }

    @Before
    fun goOnline() {
        // The device is online: Robolectric's default network is not validated.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        NetworkStateMonitor.refresh()
    }

    fun launch(): ActivityController<MainActivity> {
        val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return started(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
    }

    private val started = mutableListOf<ActivityController<out Activity>>()

    /** Ends with the test, as Android ends an app's activities, so none of its threads reaches the next test. */
    fun <T : Activity> started(controller: ActivityController<T>): ActivityController<T> = controller.also { started += it }

    @After
    fun endActivities() = started.filterNot { it.get().isDestroyed }.forEach {
        runCatching { it.pause() }
        runCatching { it.stop() }
        runCatching { it.destroy() }
    }

    /** Runs the main looper, with the clock, while the app's own threads work, until [done]. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun findText(root: View, text: String): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    fun clickText(root: View, text: String) = checkNotNull(findText(root, text)) { "No \"$text\" in ${texts(root)}" }.performClick()

    /** Taps [view] as a finger would: the click goes to it or to the nearest ancestor that takes it. */
    fun tap(view: View) {
        var target = view
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        idle()
    }

    fun tapText(root: View, text: String) = tap(checkNotNull(findText(root, text)) { "No \"$text\" in ${texts(root)}" })

    fun tapImage(root: View, drawable: Int) =
        tap(views(root).filterIsInstance<ImageView>().first { it.isShown && it.drawable?.let { d -> shadowOf(d).createdFromResId } == drawable })

    fun screen(controller: ActivityController<out android.app.Activity>): View = controller.get().window.decorView

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Publishes the update server's version.json, as a release does; the stand-in starts at this app's version. */
    fun publishUpdate(versionCode: Int, versionName: String) {
        val request = Request.Builder().url("https://updates.example/demo_apk/version.json")
            .put("""{"versionCode": $versionCode, "versionName": "$versionName"}""".toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    fun logIn(controller: ActivityController<MainActivity>, account: String = ACCOUNT, password: String = PASSWORD) {
        val root = screen(controller)
        root.findViewById<EditText>(R.id.login_account).setText(account)
        root.findViewById<EditText>(R.id.login_password).setText(password)
        root.findViewById<TextView>(R.id.login_button).performClick()
    }

    companion object {
        const val ACCOUNT = "alice"
        const val PASSWORD = "alice-pass-1"
    }
}
