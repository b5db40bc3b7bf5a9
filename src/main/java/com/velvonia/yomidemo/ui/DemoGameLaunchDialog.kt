/*
 * Builds and shows a modal launch dialog for one game, in which the user picks an adaptation
 * height, watches an optional offline package get ready, and starts the game once auth has been
 * prepared. The show function keeps its state in captured locals: package status, auth state,
 * prepared auth or failure, a pending-launch flag, and an initial "accessing" flag. Callbacks and
 * runnables posted to mainHandler change that state and then call refreshOfflineUi to redraw. The
 * show listener registers the status listener, starts polling and starts the auth pre-fetch; the
 * dismiss listener removes them.
 */
package com.velvonia.yomidemo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.velvonia.yomidemo.game.OfflinePackageManager
import com.velvonia.yomidemo.game.PreparedGameAuth
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.GameListMgr
import com.velvonia.yomidemo.mgr.ResourceRetryPolicy
import org.torvavik.GameInfo

object DemoGameLaunchDialog {
    /**
     * Exposes only dismissal and the showing check of the dialog that show returns.
     */
    class Session(val dialog: AlertDialog) {
        fun dismiss() = dialog.dismiss()
        fun isShowing() = dialog.isShowing
    }

    /**
     * heightPercent holds the height selected when the failure is reported, because callers copy
     * the failure with selectedHeight before passing it on.
     */
    data class AuthFailure(
        val stage: AuthStage,
        val message: String,
        val remotePageUrl: String? = null,
        val platAuthCode: String = "",
        val heightPercent: Int = 70
    )

    enum class AuthStage {
        GET_CODE,
        REDIRECT
    }

    /**
     * Only IDLE, LOADING, READY and FAILED are read here; LOADING disables the start button and
     * shows the blocking overlay.
     */
    enum class AuthState {
        IDLE,
        LOADING,
        READY,
        FAILED
    }

    fun show(
        activity: Activity,
        mainHandler: Handler,
        game: GameInfo,
        currentLanguage: String,
        onStartGame: (Int, String, Boolean, Boolean, Boolean, PreparedGameAuth) -> Unit,
        onPrepareAuth: ((PreparedGameAuth) -> Unit, (AuthFailure) -> Unit) -> Unit,
        onAuthFailure: (AuthFailure) -> Unit,
        onDismiss: () -> Unit
    ): Session {
        val prefs = EnvironmentPreferences.current(activity)
        val heights = LoginSettingsDialog.allowedHeights(activity)
        // A stored height that is not in heights falls back to 70; if 70 is missing too, indexOf
        // gives -1 and refreshHeight disables both stepper buttons.
        var selectedHeight = prefs.getInt(KEY_GAME_LAUNCH_HEIGHT, 70).takeIf { it in heights } ?: 70
        val offlineUrl = game.offlinePackageUrl.orEmpty()
        val hasOffline = offlineUrl.isNotBlank()
        // Without an offline URL a default Status is used, and refreshOfflineUi ignores its
        // readiness because hasOffline is false.
        var status = if (hasOffline) {
            OfflinePackageManager.status(activity, game.name, offlineUrl)
        } else {
            OfflinePackageManager.Status()
        }
        var authState = AuthState.IDLE
        var preparedAuth: PreparedGameAuth? = null
        var authFailure: AuthFailure? = null
        // Set when Start is pressed before auth has settled, so that the later success or failure
        // callback carries out the launch or reports the failure.
        var pendingLaunch = false
        // Shows the "accessing" text instead of the package phase until the first real status arrives.
        var initialAccessingUi = hasOffline && !status.isReady
        // Created before the views so that the close button and the callbacks can capture it; it
        // is shown only at the end of show.
        val dialog = AlertDialog.Builder(activity).create()

        val root = Ui.vertical(activity).apply {
            background = roundedStroke(0xFF181828.toInt(), Ui.dp(activity, 20).toFloat(), 0x1FFFFFFF, Ui.dp(activity, 1))
            clipToOutline = true
        }
        root.addView(FrameLayout(activity).apply {
            setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 12))
            val title = Ui.text(activity, GameListMgr.displayName(game), 16, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            addView(title, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, 32)
            ).apply {
                setMargins(Ui.dp(activity, 32), 0, Ui.dp(activity, 32), 0)
            })
            val close = Ui.text(activity, "×", 14, 0xFF555577.toInt(), true).apply {
                gravity = Gravity.CENTER
                background = Ui.bg(0xFF1E1E32.toInt(), Ui.dp(activity, 16))
                setOnClickListener { dialog.dismiss() }
            }
            addView(close, FrameLayout.LayoutParams(Ui.dp(activity, 32), Ui.dp(activity, 32), Gravity.END or Gravity.CENTER_VERTICAL))
        }, Ui.matchWidth(Ui.dp(activity, 57)))
        root.addView(View(activity).apply { setBackgroundColor(0x12FFFFFF) }, Ui.matchWidth(Ui.dp(activity, 1)))

        val body = Ui.vertical(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(activity, 20), Ui.dp(activity, 24), Ui.dp(activity, 20), Ui.dp(activity, 20))
            addView(Ui.text(context, "📱", 44, Color.WHITE, false).apply { gravity = Gravity.CENTER })
            addView(Ui.space(context, 14))
            addView(Ui.text(context, "Select game adaptation height", 14, 0xFF9999BB.toInt(), false).apply { gravity = Gravity.CENTER })
            addView(Ui.space(context, 14))
        }
        val value = Ui.text(activity, "$selectedHeight", 24, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        // lateinit because refreshHeight reads both buttons, and the buttons' click handlers call
        // refreshHeight.
        lateinit var minus: TextView
        lateinit var plus: TextView
        fun refreshHeight() {
            value.text = "$selectedHeight"
            val index = heights.indexOf(selectedHeight)
            minus.isEnabled = index > 0
            minus.alpha = if (minus.isEnabled) 1f else 0.35f
            // Plus is enabled only below the last index; with three heights, lastIndex is 2, so
            // indices 0 and 1 enable it and index 2 or -1 disables it.
            plus.isEnabled = index in 0 until heights.lastIndex
            plus.alpha = if (plus.isEnabled) 1f else 0.35f
        }
        minus = stepperButton(activity, "−").apply {
            setOnClickListener {
                // Looks up the index on every click instead of caching it, so each step moves one
                // place from the current selectedHeight.
                val index = heights.indexOf(selectedHeight)
                if (index > 0) {
                    selectedHeight = heights[index - 1]
                    refreshHeight()
                }
            }
        }
        plus = stepperButton(activity, "+").apply {
            setOnClickListener {
                val index = heights.indexOf(selectedHeight)
                if (index in 0 until heights.lastIndex) {
                    selectedHeight = heights[index + 1]
                    refreshHeight()
                }
            }
        }
        body.addView(Ui.horizontal(activity).apply {
            gravity = Gravity.CENTER
            background = roundedStroke(0xFF1E1E32.toInt(), Ui.dp(activity, 12).toFloat(), 0x1FFFFFFF, Ui.dp(activity, 1))
            clipToOutline = true
            addView(minus, LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)))
            addView(FrameLayout(activity).apply {
                addView(View(activity).apply { setBackgroundColor(0x12FFFFFF) }, FrameLayout.LayoutParams(Ui.dp(activity, 1), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
                addView(value, Ui.matchFrame())
                addView(View(activity).apply { setBackgroundColor(0x12FFFFFF) }, FrameLayout.LayoutParams(Ui.dp(activity, 1), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END))
            }, LinearLayout.LayoutParams(Ui.dp(activity, 60), Ui.dp(activity, 48)))
            addView(plus, LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 48)))
        // Sets the initial enabled state and alpha of both buttons for the loaded height.
        refreshHeight()
        var progressTopGap: View? = null
        var progressGap: View? = null
        // The progress text and bar, with their gaps, exist only when an offline URL is present;
        // otherwise they stay null and the safe calls in refreshOfflineUi skip them.
        val progressText = if (hasOffline) {
            progressTopGap = Ui.space(activity, 18).also { body.addView(it) }
            Ui.text(activity, "Accessing remote zip...", 12, 0xFF9999BB.toInt(), false).apply { gravity = Gravity.CENTER }
                .also { body.addView(it, Ui.matchWidth(ViewGroup.LayoutParams.WRAP_CONTENT)) }
        } else {
            null
        }
        val progress = if (hasOffline) {
            progressGap = Ui.space(activity, 8).also { body.addView(it) }
            ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                this.progress = 0
                progressTintList = ColorStateList.valueOf(0xFFFF6B00.toInt())
                progressBackgroundTintList = ColorStateList.valueOf(0xFF2A2A42.toInt())
                isIndeterminate = false
                body.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 6)))
            }
        } else {
            null
        }
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val startButton = Ui.text(activity, "Start Game", 16, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFFFF6B00.toInt(), 0xFFFF8C35.toInt())
            )
        }
        // Clickable and focusable so that, while it is visible during auth loading, touches do not
        // reach the controls beneath it.
        val authOverlay = FrameLayout(activity).apply {
            setBackgroundColor(0x99000000.toInt())
            isClickable = true
            isFocusable = true
            addView(ProgressBar(activity).apply { isIndeterminate = true }, FrameLayout.LayoutParams(
                Ui.dp(activity, 48),
                Ui.dp(activity, 48),
                Gravity.CENTER
            ))
        }
        // Stacks the overlay over the whole dialog body; its visibility is set by
        // refreshOfflineUi.
        val content = FrameLayout(activity).apply {
            addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(authOverlay, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }

        // Declared lateinit so that the show and dismiss listeners can refer to the same
        // instances, which the dismiss listener needs in order to remove them.
        lateinit var statusListener: (OfflinePackageManager.Status) -> Unit
        lateinit var startVisualMinimumRunnable: Runnable
        lateinit var progressCountdownRunnable: Runnable
        // Saves the chosen height for the next launch before passing it to onStartGame, then
        // closes the dialog, which runs the dismiss cleanup.
        fun launchGame(authSnapshot: PreparedGameAuth) {
            prefs.edit().putInt(KEY_GAME_LAUNCH_HEIGHT, selectedHeight).apply()
            onStartGame(selectedHeight, currentLanguage, hasOffline, false, true, authSnapshot)
            dialog.dismiss()
        }
        fun refreshOfflineUi(keepAccessing: Boolean) {
            val downloading = status.phase == OfflinePackageManager.Phase.DOWNLOADING ||
                status.phase == OfflinePackageManager.Phase.EXTRACTING
            // A FAILED auth state still allows Start, so that a click can hand the stored failure
            // to onAuthFailure.
            val canStart = authState != AuthState.LOADING && (!hasOffline || status.isReady)
            startButton.isEnabled = canStart
            startButton.alpha = if (canStart) 1f else 0.45f
            progress?.progress = status.percent.coerceIn(0, 100)
            // keepAccessing overrides the package phase; it is true only until the first non-IDLE
            // status arrives or the minimum accessing delay ends.
            progressText?.text = when {
                keepAccessing -> "Accessing remote zip..."
                status.phase == OfflinePackageManager.Phase.WAITING_FOR_NETWORK -> "Accessing remote resources..."
                status.phase == OfflinePackageManager.Phase.RETRY_WAIT -> {
                    // The countdown is worked out again on every refresh, which is why the 250 ms
                    // poll keeps the "Retrying in Ns" text moving.
                    val retrySeconds = ResourceRetryPolicy.retrySeconds(
                        status.retryAtElapsedRealtime,
                        SystemClock.elapsedRealtime()
                    )
                    "Retrying in ${retrySeconds}s..."
                }
                status.phase == OfflinePackageManager.Phase.DOWNLOADING -> "Downloading offline package... ${status.percent}%"
                status.phase == OfflinePackageManager.Phase.EXTRACTING -> "Extracting offline package... ${status.percent}%"
                status.phase == OfflinePackageManager.Phase.READY -> "✅ Offline package is ready"
                status.phase == OfflinePackageManager.Phase.FAILED -> "Download failed: ${status.message}"
                else -> "Accessing remote zip..."
            }
            progressText?.visibility = View.VISIBLE
            progressTopGap?.visibility = View.VISIBLE
            // The bar appears only while downloading or extracting, and never while the accessing
            // text is forced.
            val showProgressUi = !keepAccessing && downloading
            progress?.visibility = if (showProgressUi) View.VISIBLE else View.GONE
            progressGap?.visibility = if (showProgressUi) View.VISIBLE else View.GONE
            progressText?.setTextColor(
                when {
                    keepAccessing -> 0xFF9999BB.toInt()
                    status.phase == OfflinePackageManager.Phase.READY -> 0xFF34C759.toInt()
                    status.phase == OfflinePackageManager.Phase.FAILED -> 0xFFFF4D4D.toInt()
                    else -> 0xFF9999BB.toInt()
                }
            )
            authOverlay.visibility = if (authState == AuthState.LOADING) View.VISIBLE else View.GONE
        }
        // Both auth callbacks may run on any thread, so they post to mainHandler and do nothing
        // once the dialog has closed.
        fun startPreFetch() {
            try {
                onPrepareAuth({ prepared ->
                    mainHandler.post {
                        if (dialog.isShowing) {
                            preparedAuth = prepared
                            authState = AuthState.READY
                            // Redraws so the start button becomes enabled and the overlay hides.
                            refreshOfflineUi(initialAccessingUi)
                            if (pendingLaunch) {
                                pendingLaunch = false
                                launchGame(prepared)
                            }
                        }
                    }
                }, { failure ->
                    mainHandler.post {
                        if (dialog.isShowing) {
                            // Attaches the height selected at the moment of failure.
                            val failureWithHeight = failure.copy(heightPercent = selectedHeight)
                            authFailure = failureWithHeight
                            authState = AuthState.FAILED
                            refreshOfflineUi(initialAccessingUi)
                            if (pendingLaunch) {
                                pendingLaunch = false
                                onAuthFailure(failureWithHeight)
                            }
                        }
                    }
                })
            } catch (error: Exception) {
                mainHandler.post {
                    val failure = AuthFailure(
                        stage = AuthStage.GET_CODE,
                        message = error.message ?: error.javaClass.simpleName,
                        heightPercent = selectedHeight
                    )
                    authFailure = failure
                    authState = AuthState.FAILED
                    refreshOfflineUi(initialAccessingUi)
                    if (pendingLaunch) {
                        pendingLaunch = false
                        onAuthFailure(failure)
                    }
                }
            }
        }
        startButton.setOnClickListener {
            // Asks OfflinePackageManager for the status again instead of trusting the cached
            // status, which can lag behind.
            if (hasOffline && !OfflinePackageManager.status(activity, game.name, offlineUrl).isReady) {
                return@setOnClickListener
            }
            if (authState == AuthState.LOADING) return@setOnClickListener
            // The order is: prepared auth launches at once, a stored failure is reported with the
            // current height, and otherwise the click waits for the pre-fetch.
            val authSnapshot = preparedAuth
            if (authSnapshot != null) {
                launchGame(authSnapshot)
                return@setOnClickListener
            }
            val failure = authFailure
            if (failure != null) {
                onAuthFailure(failure.copy(heightPercent = selectedHeight))
                return@setOnClickListener
            }
            // Shows the overlay until a pre-fetch callback clears LOADING and acts on
            // pendingLaunch.
            pendingLaunch = true
            authState = AuthState.LOADING
            refreshOfflineUi(initialAccessingUi)
        }
        refreshOfflineUi(initialAccessingUi)
        root.addView(startButton, Ui.matchWidth(Ui.dp(activity, 50)))

        dialog.setView(content)
        // Any phase other than IDLE ends the initial accessing text early, before the 300 ms
        // minimum.
        statusListener = { next ->
            mainHandler.post {
                if (dialog.isShowing) {
                    status = next
                    if (next.phase != OfflinePackageManager.Phase.IDLE) {
                        initialAccessingUi = false
                    }
                    refreshOfflineUi(initialAccessingUi)
                }
            }
        }
        // After INITIAL_ACCESSING_DURATION_MS, drops the forced accessing text and reads the
        // latest status.
        startVisualMinimumRunnable = Runnable {
            if (dialog.isShowing) {
                initialAccessingUi = false
                status = OfflinePackageManager.status(activity, game.name, offlineUrl)
                refreshOfflineUi(initialAccessingUi)
            }
        }
        // Polls every 250 ms while the dialog shows; it stops rescheduling itself once the dialog
        // is gone, and dismissal also removes any pending run.
        progressCountdownRunnable = object : Runnable {
            override fun run() {
                if (dialog.isShowing && hasOffline) {
                    status = OfflinePackageManager.status(activity, game.name, offlineUrl)
                    refreshOfflineUi(initialAccessingUi)
                    mainHandler.postDelayed(this, 250L)
                }
            }
        }
        val session = Session(dialog)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // Set before show and cleared again in keepFullscreen once the immersive system UI flags
        // are applied to the window.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.setOnShowListener {
            keepFullscreen(dialog)
            applyWindow(activity, dialog)
            // Called whether or not an offline URL exists.
            OfflinePackageManager.prioritize(activity, game.name, offlineUrl)
            if (hasOffline) {
                // Reads the status again at show time, because the package may have moved on since
                // the dialog was built.
                status = OfflinePackageManager.status(activity, game.name, offlineUrl)
                if (status.phase != OfflinePackageManager.Phase.IDLE) {
                    initialAccessingUi = false
                }
                OfflinePackageManager.addListener(game.name, offlineUrl, statusListener)
                refreshOfflineUi(initialAccessingUi)
                // The 300 ms delay is scheduled only when no real phase has been seen yet.
                if (initialAccessingUi) {
                    mainHandler.postDelayed(startVisualMinimumRunnable, INITIAL_ACCESSING_DURATION_MS)
                }
                mainHandler.post(progressCountdownRunnable)
            }
            // Auth pre-fetch starts on every show, including when there is no offline package.
            startPreFetch()
        }
        // Undoes the show listener's work: it cancels both runnables, unregisters the listener and
        // releases the priority, then notifies the caller.
        dialog.setOnDismissListener {
            mainHandler.removeCallbacks(startVisualMinimumRunnable)
            mainHandler.removeCallbacks(progressCountdownRunnable)
            if (hasOffline) {
                OfflinePackageManager.removeListener(game.name, offlineUrl, statusListener)
                OfflinePackageManager.releasePriority(game.name, offlineUrl)
            }
            onDismiss()
        }
        dialog.show()
        // Applied straight after show as well as in the show listener, so the window settings hold
        // from the first frame.
        keepFullscreen(dialog)
        applyWindow(activity, dialog)
        refreshOfflineUi(initialAccessingUi)
        return session
    }

    /**
     * Orange bold glyph in a TextView; its enabled state and alpha are set by refreshHeight.
     */
    private fun stepperButton(context: Context, label: String): TextView {
        return Ui.text(context, label, 24, 0xFFFF6B00.toInt(), true).apply { gravity = Gravity.CENTER }
    }

    private fun keepFullscreen(dialog: AlertDialog) {
        val window = dialog.window ?: return
        // The transparent window background lets the rounded stroke of root form the visible edge.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * Width is the screen width minus 48dp, capped at 320dp; for example, 1080 px at density 3
     * gives 1080 − 144 = 936, which is capped at 960? No: 936 is below 960, so the width is 936
     * px.
     */
    private fun applyWindow(context: Context, dialog: AlertDialog) {
        val window = dialog.window ?: return
        fun apply() {
            val maxWidth = Ui.dp(context, 320)
            val margin = Ui.dp(context, 48)
            val attrs = window.attributes
            attrs.width = (context.resources.displayMetrics.widthPixels - margin).coerceAtMost(maxWidth)
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT
            attrs.gravity = Gravity.CENTER
            attrs.dimAmount = 0.8f
            window.attributes = attrs
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setGravity(Gravity.CENTER)
            window.decorView.setPadding(0, 0, 0, 0)
        }
        apply()
        // Applied a second time after the decor view's next layout pass, so the size and padding
        // are set again after the window has been laid out.
        window.decorView.post { apply() }
    }

    private fun roundedStroke(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
        }
    }

    private const val KEY_GAME_LAUNCH_HEIGHT = "game_launch_height"
    /**
     * Minimum time, in milliseconds, that the initial "Accessing remote zip..." text stays before
     * the real phase is shown.
     */
    private const val INITIAL_ACCESSING_DURATION_MS = 300L
}
