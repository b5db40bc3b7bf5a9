/*
 * Builds and shows a fullscreen launch dialog for one game, where the user picks a UI language, a
 * launch source (a remote URL or a downloaded zip package), two or three toggles and an adaptation
 * height before starting. Every choice lives in a local var inside show. Each is seeded from
 * EnvironmentPreferences and the GameInfo, and nested refresh functions repaint the chips from
 * those vars after each click. Offline package progress comes from OfflinePackageManager: once the
 * dialog is shown, a Runnable on mainHandler re-reads the status and repaints the launch chips,
 * the status line and the Start button until the package is ready. Dismissal stops that polling
 * and releases the download priority, and pressing Start saves every choice and hands them to
 * onStartGame.
 */
package com.velvonia.yomidemo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.velvonia.yomidemo.game.OfflinePackageManager
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.GameListMgr
import com.velvonia.yomidemo.mgr.ResourceRetryPolicy

import java.util.Locale

import org.torvavik.GameInfo

/**
 * Holds no per-dialog state; each dialog keeps its selections in locals captured by show's
 * closures, so separate calls never share them.
 */
object GameLaunchDialog {
    /**
     * Keys in the store returned by EnvironmentPreferences.current; KEY_APP_LANGUAGE is written
     * together with KEY_GAME_LAUNCH_LANGUAGE whenever a language is chosen, and both are read when
     * resolving the starting language.
     */
    private const val KEY_APP_LANGUAGE = "language"
    private const val KEY_GAME_LAUNCH_HEIGHT = "game_launch_height"
    private const val KEY_GAME_LAUNCH_LANGUAGE = "game_launch_language"
    private const val KEY_GAME_LAUNCH_MODE = "game_launch_mode"
    private const val KEY_GAME_LAUNCH_OFF_MUSIC = "game_launch_off_music"
    private const val KEY_GAME_LAUNCH_PAUSE_WEB_ON_PURCHASE = "game_launch_pause_web_on_purchase"
    private const val KEY_GAME_LAUNCH_REPEAT_302 = "game_launch_repeat_302"
    /**
     * Values stored under KEY_GAME_LAUNCH_MODE and held in launchMode; they are also the tags of
     * the two launch chips, which refreshLaunchChips reads back.
     */
    private const val LAUNCH_OFFLINE = "offline"
    private const val LAUNCH_REMOTE = "remote"
    /**
     * Column counts for the language grid and the option rows; the 12 listed languages make four
     * full rows of three.
     */
    private const val LANGUAGE_COLUMNS = 3
    private const val OPTION_COLUMNS = 3
    /**
     * Fraction of the display height used as the window's y offset; on a 2400 px tall display this
     * gives 288 px.
     */
    private const val VISUAL_CENTER_OFFSET_RATIO = 0.12f

    /**
     * Canonical names offered as language chips, in display order; selectedLanguage always holds
     * one of these entries, and normalizedLanguageCode maps each entry to a code.
     */
    private val supportedLanguages = listOf(
        "English",
        "日本語",
        "Русский",
        "Türkçe",
        "العربية",
        "Indonesia",
        "Português",
        "हिन्दी",
        "বাংলা",
        "اردو",
        "Tiếng Việt",
        "ไทย"
    )

    /**
     * onLanguageChanged fires on every language chip click and again on Start; onStartGame
     * receives height, language, whether the launch is offline, off music, pause web and the 302
     * reload flag; onDismiss runs from the dismiss listener on any close path.
     */
    fun show(
        activity: Activity,
        mainHandler: Handler,
        game: GameInfo,
        currentLanguage: String,
        onLanguageChanged: (String) -> Unit,
        onStartGame: (Int, String, Boolean, Boolean, Boolean, Boolean) -> Unit,
        onDismiss: () -> Unit
    ) {
        // Created before the views so the close button and Start button closures can dismiss it;
        // its content is attached later with setView.
        val dialog = AlertDialog.Builder(activity).create()
        val offlinePackageUrl = game.offlinePackageUrl
        // A null or blank URL means no package: the Zip chip stays disabled, the status row is
        // never added and the poller is never posted.
        val hasOfflinePackage = !offlinePackageUrl.isNullOrBlank()
        val preferences = EnvironmentPreferences.current(activity)
        val allowedHeights = LoginSettingsDialog.allowedHeights(activity)
        // A missing saved height, or one not in allowedHeights, falls back to 70.
        var selectedHeight = preferences.getInt(KEY_GAME_LAUNCH_HEIGHT, 70).takeIf { it in allowedHeights } ?: 70
        // Codes the game declares, normalized, with unknown entries dropped; for example ["en_US",
        // "3", "xx"] becomes {"en", "tur"}.
        val supportedLanguageCodes = game.language
            .mapNotNull { normalizedLanguageCode(it) }
            .toSet()
        // Uses the first of app language, saved launch language and currentLanguage that maps to a
        // listed name; for example a null app language and a saved "ja_JP" give "日本語".
        var selectedLanguage = listOf(
            preferences.getString(KEY_APP_LANGUAGE, null),
            preferences.getString(KEY_GAME_LAUNCH_LANGUAGE, null),
            currentLanguage
        ).firstNotNullOfOrNull { supportedLanguageName(it) } ?: "English"
        // A language the game does not declare is replaced by English; English is not checked
        // again against the game's codes.
        if (!isLanguageAvailable(supportedLanguageCodes, selectedLanguage)) {
            selectedLanguage = "English"
        }
        val savedLaunchMode = preferences.getString(KEY_GAME_LAUNCH_MODE, LAUNCH_REMOTE)
        var offMusic = preferences.getBoolean(KEY_GAME_LAUNCH_OFF_MUSIC, false)
        var pauseWebOnPurchase = preferences.getBoolean(KEY_GAME_LAUNCH_PAUSE_WEB_ON_PURCHASE, false)
        var reload302 = preferences.getBoolean(KEY_GAME_LAUNCH_REPEAT_302, false)

        // Without a package a default Status is used, so the chip and button logic can read
        // isReady the same way in both cases.
        var offlineStatus = if (hasOfflinePackage) {
            OfflinePackageManager.status(activity, game.name, offlinePackageUrl.orEmpty())
        } else {
            OfflinePackageManager.Status()
        }
        // Offline is restored only if the package is ready at this moment; a saved offline mode
        // with a package still downloading opens in remote mode, and later polls do not switch it.
        var launchMode = if (hasOfflinePackage && offlineStatus.isReady && savedLaunchMode == LAUNCH_OFFLINE) {
            LAUNCH_OFFLINE
        } else {
            LAUNCH_REMOTE
        }

        // Assigned only after the body is built; refreshLaunchChips already calls
        // refreshStartButton while the body is constructed, hence the null-safe accesses.
        var startButton: Button? = null

        fun refreshStartButton() {
            // Remote can always start; offline needs a ready package, and a disabled button is
            // also dimmed to 45% alpha.
            val canStart = launchMode == LAUNCH_REMOTE || (hasOfflinePackage && offlineStatus.isReady)
            startButton?.isEnabled = canStart
            startButton?.alpha = if (canStart) 1f else 0.45f
        }

        // Maps the package phase to status text and colour, and shows Retry only while waiting for
        // network, counting down to a retry, or failed.
        fun refreshOfflineStatus(status: OfflinePackageManager.Status, statusText: TextView, retryButton: TextView) {
            statusText.text = when (status.phase) {
                // IDLE reads the same as a download that has not progressed yet.
                OfflinePackageManager.Phase.IDLE -> "Downloading offline package... 0%"
                OfflinePackageManager.Phase.WAITING_FOR_NETWORK -> "Accessing remote resources..."
                OfflinePackageManager.Phase.RETRY_WAIT -> {
                    "Retrying in ${ResourceRetryPolicy.retrySeconds(status.retryAtElapsedRealtime, SystemClock.elapsedRealtime())}s..."
                }
                OfflinePackageManager.Phase.DOWNLOADING -> "Downloading offline package... ${status.percent}%"
                OfflinePackageManager.Phase.EXTRACTING -> "Extracting offline package... ${status.percent}%"
                OfflinePackageManager.Phase.READY -> "Zip Ready"
                OfflinePackageManager.Phase.FAILED -> "Download failed: ${status.message}"
            }
            statusText.setTextColor(when (status.phase) {
                OfflinePackageManager.Phase.READY -> 0xFF34C759.toInt()
                OfflinePackageManager.Phase.FAILED -> 0xFFFF4D4D.toInt()
                else -> 0xFF9999BB.toInt()
            })
            retryButton.visibility = if (
                status.phase == OfflinePackageManager.Phase.WAITING_FOR_NETWORK ||
                status.phase == OfflinePackageManager.Phase.RETRY_WAIT ||
                status.phase == OfflinePackageManager.Phase.FAILED
            ) View.VISIBLE else View.GONE
        }

        // Repaints both launch chips from launchMode and offlineStatus, then the status row and
        // the Start button; called during construction, on each launch chip click and from every
        // poll.
        fun refreshLaunchChips(
            chips: MutableList<TextView>,
            statusText: TextView,
            retryButton: TextView
        ) {
            chips.forEach { chip ->
                val mode = chip.tag as String
                val selected = mode == launchMode
                // The Zip chip is enabled only once the package is ready; Remote always is.
                val enabled = mode == LAUNCH_REMOTE || (mode == LAUNCH_OFFLINE && hasOfflinePackage && offlineStatus.isReady)
                if (mode == LAUNCH_OFFLINE) {
                    // Only the Zip chip's label changes, showing progress such as "Zip 42%".
                    chip.text = offlinePackageLabel(offlineStatus)
                }
                chip.isEnabled = enabled
                // Chips get the plain background first. Only enabled chips then get the selection
                // background, so a disabled offline chip never shows a border even if launchMode
                // is offline. A selected chip that already shows its border keeps it, so the 500 ms
                // poll does not restart the animation.
                if (!(enabled && selected && chip.background is AnimatedSelectionBorderDrawable)) {
                    (chip.background as? Animatable)?.stop()
                    chip.background = Ui.bg(if (enabled) 0xFF232238.toInt() else 0x553A3953, Ui.dp(activity, 12).toFloat())
                    if (enabled) {
                        applyOptionSelectionBackground(activity, chip, selected, Ui.dp(activity, 12).toFloat())
                    }
                }
                // A disabled chip gets the translucent dim colour even when it is the selected
                // mode.
                chip.setTextColor(when {
                    !enabled -> 0x667A7894
                    selected -> 0xFFFFFFFF.toInt()
                    else -> 0xFFA9A5C7.toInt()
                })
            }
            refreshOfflineStatus(offlineStatus, statusText, retryButton)
            refreshStartButton()
        }

        // Shared by refreshLaunchChips and the poller; filled with the two launch chips while the
        // body is built.
        val launchChipViews = mutableListOf<TextView>()
        val offlineStatusText = Ui.text(activity, "", 11, 0xFF9999BB.toInt(), false).apply {
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 2
        }
        val retryButton = Ui.text(activity, "Retry", 11, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = Ui.bg(0xFFFF7A12.toInt(), Ui.dp(activity, 6).toFloat())
            // Asks the manager to retry and stores the fresh status; the status text and chips
            // repaint on the next poll, which keeps running because the package is not ready while
            // Retry is visible.
            setOnClickListener {
                OfflinePackageManager.retry(activity, game.name, offlinePackageUrl.orEmpty())
                offlineStatus = OfflinePackageManager.status(activity, game.name, offlinePackageUrl.orEmpty())
            }
        }

        // Root column: header, 1 dp divider, the weighted body, then the Start button row.
        val root = Ui.vertical(activity).apply {
            background = roundedStroke(0xFF171729.toInt(), Ui.dp(activity, 8).toFloat(), 0xFF33324A.toInt(), Ui.dp(activity, 1))
            val title = Ui.text(activity, GameListMgr.displayName(game), 14, 0xFFFFFFFF.toInt(), true)
            title.gravity = Gravity.CENTER
            // The title fills the whole header and the close button is laid over it at the end, so
            // the title stays centred across the full width.
            val header = FrameLayout(activity).apply {
                setPadding(Ui.dp(activity, 11), Ui.dp(activity, 4), Ui.dp(activity, 11), Ui.dp(activity, 4))
                addView(title, Ui.matchFrame())
                val close = Ui.text(activity, "\u00d7", 19, 0xFF797894.toInt(), false).apply {
                    gravity = Gravity.CENTER
                    background = Ui.bg(0xFF222139.toInt(), Ui.dp(activity, 10).toFloat())
                    setOnClickListener { dialog.dismiss() }
                }
                addView(close, FrameLayout.LayoutParams(Ui.dp(activity, 28), Ui.dp(activity, 28), Gravity.CENTER_VERTICAL or Gravity.END))
            }
            addView(header, Ui.matchWidth(Ui.dp(activity, 39)))
            addView(View(activity).apply { setBackgroundColor(0xFF2B2B40.toInt()) }, Ui.matchWidth(Ui.dp(activity, 1)))

            // Body order: language preview, scrollable language grid, launch and toggle options,
            // the offline status row when a package exists, then the height box.
            val body = Ui.vertical(activity).apply {
                gravity = Gravity.CENTER
                setPadding(Ui.dp(activity, 20), Ui.dp(activity, 14), Ui.dp(activity, 20), Ui.dp(activity, 14))
                val preview = Ui.horizontal(activity).apply {
                    gravity = Gravity.CENTER
                    // The tags let both preview views be fetched back as typed TextViews right
                    // after the row is built, so language clicks can update them.
                    val flag = Ui.text(activity, languageFlag(selectedLanguage), 11, 0xFFFFFFFF.toInt(), false).apply {
                        gravity = Gravity.CENTER
                        tag = "selected_language_flag"
                    }
                    addView(flag)
                    addView(Ui.space(activity, 4, 1))
                    val languageText = Ui.text(activity, selectedLanguage, 12, 0xFF8DF2D1.toInt(), false).apply {
                        gravity = Gravity.CENTER
                        tag = "selected_language_text"
                    }
                    addView(languageText)
                }
                val selectedFlag = preview.findViewWithTag<TextView>("selected_language_flag")
                val selectedLanguageText = preview.findViewWithTag<TextView>("selected_language_text")
                addView(preview)
                addView(Ui.space(activity, 6))

                val languageContent = Ui.vertical(activity)
                val languageChips = mutableListOf<TextView>()
                // Every chip stays clickable, so a language the game does not declare can still be
                // chosen. Declared or selected chips get the coloured code span and the plain or
                // animated selection background; the rest lose the span and get a translucent
                // background and dim text.
                fun refreshLanguageChips() {
                    languageChips.forEach { chip ->
                        val chipLanguage = chip.tag as String
                        val chipSelected = chipLanguage == selectedLanguage
                        val supported = isLanguageAvailable(supportedLanguageCodes, chipLanguage)
                        chip.isEnabled = true
                        chip.isClickable = true
                        chip.text = if (supported || chipSelected) {
                            languageLabelWithGreenCode(languageDisplayLabel(chipLanguage))
                        } else {
                            languageDisplayLabel(chipLanguage)
                        }
                        if (supported || chipSelected) {
                            applyOptionSelectionBackground(activity, chip, chipSelected, Ui.dp(activity, 10).toFloat())
                        } else {
                            (chip.background as? Animatable)?.stop()
                            chip.background = Ui.bg(0x553A3953, Ui.dp(activity, 10).toFloat())
                        }
                        chip.setTextColor(when {
                            chipSelected -> 0xFFFFFFFF.toInt()
                            supported -> 0xFFA9A5C7.toInt()
                            else -> 0x667A7894
                        })
                    }
                }
                // Languages are laid out three per row; empty cells in a short last row become
                // weight-1 spacers, so every chip keeps a third of the width.
                val languageRows = supportedLanguages.chunked(LANGUAGE_COLUMNS)
                languageRows.forEachIndexed { index, languageRow ->
                    val row = Ui.horizontal(activity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        repeat(LANGUAGE_COLUMNS) { column ->
                            val language = languageRow.getOrNull(column)
                            if (column > 0) addView(Ui.space(activity, 4, 1))
                            if (language == null) {
                                addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                            } else {
                                // The initial text colour only reflects selection;
                                // refreshLanguageChips repaints everything once all chips exist.
                                val chip = languageChip(
                                    activity,
                                    languageDisplayLabel(language),
                                    0xFF232238.toInt(),
                                    if (language == selectedLanguage) 0xFFFFFFFF.toInt() else 0xFFA9A5C7.toInt()
                                ).apply {
                                    tag = language
                                    // A language click is saved under both keys and reported
                                    // through onLanguageChanged at once, without waiting for
                                    // Start.
                                    setOnClickListener {
                                        selectedLanguage = language
                                        preferences.edit()
                                            .putString(KEY_APP_LANGUAGE, selectedLanguage)
                                            .putString(KEY_GAME_LAUNCH_LANGUAGE, selectedLanguage)
                                            .apply()
                                        onLanguageChanged(selectedLanguage)
                                        selectedFlag.text = languageFlag(selectedLanguage)
                                        selectedLanguageText.text = selectedLanguage
                                        refreshLanguageChips()
                                    }
                                }
                                languageChips += chip
                                addView(chip, LinearLayout.LayoutParams(0, Ui.dp(activity, 27), 1f))
                            }
                        }
                    }
                    languageContent.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    // Adds a 4 dp gap between rows but none after the last.
                    if (index != languageRows.lastIndex) languageContent.addView(Ui.space(activity, 4))
                }
                // First full paint of the language chips, which is the first point where declared
                // languages are taken into account.
                refreshLanguageChips()

                // The grid scrolls inside a fixed 124 dp area.
                addView(ScrollView(activity).apply {
                    isVerticalScrollBarEnabled = true
                    isHorizontalScrollBarEnabled = false
                    overScrollMode = View.OVER_SCROLL_NEVER
                    addView(languageContent, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 124)))
                addView(Ui.space(activity, 12))

                val optionChipViews = mutableListOf<TextView>()

                // Each launch chip goes into launchChipViews for refreshLaunchChips and into
                // optionChipViews for layout.
                listOf(
                    LAUNCH_REMOTE to "Remote URL",
                    LAUNCH_OFFLINE to "Zip"
                ).forEach { (value, label) ->
                    val enabled = value == LAUNCH_REMOTE || (value == LAUNCH_OFFLINE && hasOfflinePackage && offlineStatus.isReady)
                    val displayLabel = if (value == LAUNCH_OFFLINE) offlinePackageLabel(offlineStatus) else label
                    val chip = launchOptionChip(
                        activity,
                        displayLabel,
                        if (enabled) 0xFF232238.toInt() else 0x553A3953,
                        if (value == launchMode) 0xFFFFFFFF.toInt() else if (enabled) 0xFFA9A5C7.toInt() else 0x667A7894
                    ).apply {
                        tag = value
                        isEnabled = enabled
                        setOnClickListener {
                            // Ignores clicks while the chip is disabled; a click only changes
                            // launchMode, which is saved on Start.
                            if (!isEnabled) return@setOnClickListener
                            launchMode = value
                            refreshLaunchChips(launchChipViews, offlineStatusText, retryButton)
                        }
                    }
                    launchChipViews += chip
                    optionChipViews += chip
                }
                // First paint of the launch chips, the status line and the Start button state;
                // startButton is still null here.
                refreshLaunchChips(launchChipViews, offlineStatusText, retryButton)

                // Toggle chips are always enabled; only the selection background and text colour
                // follow the flag.
                fun refreshToggleChip(chip: TextView, selected: Boolean) {
                    applyOptionSelectionBackground(activity, chip, selected, Ui.dp(activity, 12).toFloat())
                    chip.setTextColor(if (selected) 0xFFFFFFFF.toInt() else 0xFFA9A5C7.toInt())
                }

                val offMusicChip = launchOptionChip(
                    activity,
                    "Off Music",
                    0xFF232238.toInt(),
                    if (offMusic) 0xFFFFFFFF.toInt() else 0xFFA9A5C7.toInt()
                )
                refreshToggleChip(offMusicChip, offMusic)
                // The flag is saved as soon as it is toggled, not just on Start.
                offMusicChip.setOnClickListener {
                    offMusic = !offMusic
                    preferences.edit().putBoolean(KEY_GAME_LAUNCH_OFF_MUSIC, offMusic).apply()
                    refreshToggleChip(offMusicChip, offMusic)
                }
                optionChipViews += offMusicChip

                val pauseWebChip = launchOptionChip(
                    activity,
                    "Pause Web",
                    0xFF232238.toInt(),
                    if (pauseWebOnPurchase) 0xFFFFFFFF.toInt() else 0xFFA9A5C7.toInt()
                )
                refreshToggleChip(pauseWebChip, pauseWebOnPurchase)
                pauseWebChip.setOnClickListener {
                    pauseWebOnPurchase = !pauseWebOnPurchase
                    preferences.edit().putBoolean(KEY_GAME_LAUNCH_PAUSE_WEB_ON_PURCHASE, pauseWebOnPurchase).apply()
                    refreshToggleChip(pauseWebChip, pauseWebOnPurchase)
                }
                optionChipViews += pauseWebChip
                // The 302 Reload chip appears only when AppConfig.supports302Reload is true;
                // otherwise reload302 keeps its saved value and is still saved and passed on
                // Start.
                if (AppConfig.supports302Reload) {
                    val repeatChip = launchOptionChip(
                        activity,
                        "302 Reload",
                        0xFF232238.toInt(),
                        if (reload302) 0xFFFFFFFF.toInt() else 0xFFA9A5C7.toInt()
                    )
                    refreshToggleChip(repeatChip, reload302)
                    repeatChip.setOnClickListener {
                        reload302 = !reload302
                        preferences.edit().putBoolean(KEY_GAME_LAUNCH_REPEAT_302, reload302).apply()
                        refreshToggleChip(repeatChip, reload302)
                    }
                    optionChipViews += repeatChip
                }
                // Launch and toggle chips share rows of up to three, for example Remote, Zip, Off
                // Music on the first row and Pause Web, 302 Reload on the second.
                val optionBox = Ui.vertical(activity).apply {
                    gravity = Gravity.START
                    optionChipViews.chunked(OPTION_COLUMNS).forEachIndexed { index, optionRow ->
                        val row = Ui.horizontal(activity).apply {
                            gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            optionRow.forEachIndexed { column, chip ->
                                if (column > 0) addView(Ui.space(activity, 4, 1))
                                addView(chip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                            }
                        }
                        addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                        // Adds a 4 dp gap between rows but none after the last.
                        if (index != optionChipViews.chunked(OPTION_COLUMNS).lastIndex) addView(Ui.space(activity, 4))
                    }
                }
                addView(optionBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

                // The status row and Retry button are only added to the layout when the game has a
                // package.
                if (hasOfflinePackage) {
                    addView(Ui.space(activity, 8))
                    addView(Ui.horizontal(activity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(offlineStatusText, LinearLayout.LayoutParams(0, Ui.dp(activity, 34), 1f))
                        addView(Ui.space(activity, 8, 1))
                        addView(retryButton, LinearLayout.LayoutParams(Ui.dp(activity, 66), Ui.dp(activity, 30)))
                    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 34)))
                }
                addView(Ui.space(activity, 10))

                val heightBox = Ui.vertical(activity).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 8))
                    background = roundedStroke(0x663A3953, Ui.dp(activity, 8).toFloat(), 0x66FFFFFF, Ui.dp(activity, 1))
                }
                heightBox.addView(Ui.text(activity, "Select game adaptation height", 14, 0xFF566073.toInt(), false).apply {
                    gravity = Gravity.CENTER
                })
                heightBox.addView(Ui.space(activity, 8))
                val heightRow = Ui.horizontal(activity).apply {
                    gravity = Gravity.CENTER
                }
                val heightChips = mutableListOf<TextView>()
                // The selected chip is found by parsing its text, so "70%" becomes 70 and is
                // compared with selectedHeight; the label format and this parsing must change
                // together.
                fun refreshHeightChips() {
                    heightChips.forEach { chip ->
                        val selected = chip.text.toString().removeSuffix("%").toIntOrNull() == selectedHeight
                        applyOptionSelectionBackground(activity, chip, selected, Ui.dp(activity, 10).toFloat())
                        chip.setTextColor(if (selected) 0xFFFFFFFF.toInt() else 0xFF566073.toInt())
                    }
                }
                // Adds one fixed-size chip per allowed height, with 4 dp gaps except after the
                // last; a click saves the height at once.
                allowedHeights.forEach { height ->
                    heightChips += Ui.text(
                        activity,
                        "$height%",
                        11,
                        if (height == selectedHeight) 0xFFFFFFFF.toInt() else 0xFF566073.toInt(),
                        true
                    ).apply {
                        gravity = Gravity.CENTER
                        setPadding(Ui.dp(activity, 6), Ui.dp(activity, 4), Ui.dp(activity, 6), Ui.dp(activity, 4))
                        background = Ui.bg(0xFF232238.toInt(), Ui.dp(activity, 10).toFloat())
                        setOnClickListener {
                            selectedHeight = height
                            preferences.edit().putInt(KEY_GAME_LAUNCH_HEIGHT, selectedHeight).apply()
                            refreshHeightChips()
                        }
                    }
                    heightRow.addView(heightChips.last(), LinearLayout.LayoutParams(Ui.dp(activity, 42), Ui.dp(activity, 28)))
                    if (height != allowedHeights.last()) heightRow.addView(Ui.space(activity, 4, 1))
                }
                refreshHeightChips()
                heightBox.addView(heightRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(heightBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(Ui.space(activity, 14))
            }
            // Weight 1 with zero height lets the body take whatever the fixed window height leaves
            // after the header and the button row.
            addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            val button = Button(activity).apply {
                text = "Start Game"
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                isAllCaps = false
                setTextColor(0xFFFFFFFF.toInt())
                background = Ui.bg(0xFFFF7A12.toInt(), Ui.dp(activity, 8).toFloat())
                setOnClickListener {
                    // Re-queries the manager rather than trusting offlineStatus, which may have
                    // changed since the last poll.
                    if (launchMode == LAUNCH_OFFLINE && !OfflinePackageManager.status(activity, game.name, offlinePackageUrl.orEmpty()).isReady) return@setOnClickListener
                    // Dismisses first, then writes every choice in one edit, so the saved mode and
                    // toggles match what is launched.
                    dialog.dismiss()
                    preferences.edit()
                        .putInt(KEY_GAME_LAUNCH_HEIGHT, selectedHeight)
                        .putString(KEY_APP_LANGUAGE, selectedLanguage)
                        .putString(KEY_GAME_LAUNCH_LANGUAGE, selectedLanguage)
                        .putString(KEY_GAME_LAUNCH_MODE, launchMode)
                        .putBoolean(KEY_GAME_LAUNCH_OFF_MUSIC, offMusic)
                        .putBoolean(KEY_GAME_LAUNCH_PAUSE_WEB_ON_PURCHASE, pauseWebOnPurchase)
                        .putBoolean(KEY_GAME_LAUNCH_REPEAT_302, reload302)
                        .apply()
                    onLanguageChanged(selectedLanguage)
                    // Repeats the ready check after dismissal; the 302 reload flag is passed only
                    // for remote launches.
                    val launchedOffline = launchMode == LAUNCH_OFFLINE && hasOfflinePackage && OfflinePackageManager.status(activity, game.name, offlinePackageUrl.orEmpty()).isReady
                    onStartGame(selectedHeight, selectedLanguage, launchedOffline, offMusic, pauseWebOnPurchase, reload302 && !launchedOffline)
                }
            }
            startButton = button
            // Second call, now that startButton is set, so the initial enabled state and alpha
            // take effect.
            refreshStartButton()
            addView(FrameLayout(activity).apply {
                setPadding(Ui.dp(activity, 20), 0, Ui.dp(activity, 20), Ui.dp(activity, 11))
                addView(button, Ui.matchFrame())
            }, Ui.matchWidth(Ui.dp(activity, 48)))
        }

        // Re-reads the offline package status every 500 ms on the main thread until it is ready or the dialog closes.
        val offlinePackagePoller = object : Runnable {
            // Stops re-posting once the package is ready, and stops without refreshing when the
            // dialog is no longer showing.
            override fun run() {
                if (hasOfflinePackage && dialog.isShowing) {
                    offlineStatus = OfflinePackageManager.status(activity, game.name, offlinePackageUrl.orEmpty())
                    refreshLaunchChips(launchChipViews, offlineStatusText, retryButton)
                    if (!offlineStatus.isReady) {
                        mainHandler.postDelayed(this, 500L)
                    }
                }
            }
        }

        dialog.setView(root)
        // The window starts non-focusable; keepFullscreen sets the immersive flags and then clears
        // this flag once the dialog is shown.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        // On show, the window is made fullscreen and sized, the package is given priority, and
        // polling starts; prioritize receives an empty URL when the game has no package.
        dialog.setOnShowListener {
            keepFullscreen(dialog)
            applyCenteredWindow(activity, dialog)
            OfflinePackageManager.prioritize(activity, game.name, offlinePackageUrl.orEmpty())
            if (hasOfflinePackage) {
                mainHandler.post(offlinePackagePoller)
            }
        }
        // Runs however the dialog closes, removing any pending poll and releasing the priority
        // taken on show.
        dialog.setOnDismissListener {
            mainHandler.removeCallbacks(offlinePackagePoller)
            if (hasOfflinePackage) {
                OfflinePackageManager.releasePriority(game.name, offlinePackageUrl.orEmpty())
            }
            onDismiss()
        }
        // Fullscreen and layout are applied again right after show, in addition to the show
        // listener.
        dialog.show()
        keepFullscreen(dialog)
        applyCenteredWindow(activity, dialog)
    }

    /**
     * The spanned label replaces the plain text set by Ui.text, so the code in parentheses is
     * coloured from the start.
     */
    private fun languageChip(
        context: Context,
        label: String,
        bg: Int,
        color: Int
    ): TextView = Ui.text(context, label, 9, color, true).apply {
        text = languageLabelWithGreenCode(label)
        gravity = Gravity.CENTER
        setPadding(Ui.dp(context, 8), Ui.dp(context, 5), Ui.dp(context, 8), Ui.dp(context, 5))
        background = Ui.bg(bg, Ui.dp(context, 10).toFloat())
    }

    /**
     * Colours from the last "(" to the end when the label ends with ")": for "English(en)" the
     * span covers indices 7 to 11, that is "(en)". Other labels are returned unstyled.
     */
    private fun languageLabelWithGreenCode(label: String): SpannableString {
        val spannable = SpannableString(label)
        val start = label.lastIndexOf('(')
        if (start >= 0 && label.endsWith(")")) {
            spannable.setSpan(
                ForegroundColorSpan(0xFF8DF2D1.toInt()),
                start,
                label.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    private fun launchOptionChip(
        context: Context,
        label: String,
        bg: Int,
        color: Int
    ): TextView = Ui.text(context, label, 11, color, true).apply {
        gravity = Gravity.CENTER
        setPadding(Ui.dp(context, 9), Ui.dp(context, 5), Ui.dp(context, 9), Ui.dp(context, 5))
        background = Ui.bg(bg, Ui.dp(context, 12).toFloat())
    }

    /**
     * Stops any running animation before replacing the background. Unselected views get the plain
     * fill; selected views get an AnimatedSelectionBorderDrawable with a 2 dp border, started
     * through post so it runs from the view's message queue, or once a view not yet attached is
     * attached.
     */
    private fun applyOptionSelectionBackground(context: Context, view: View, selected: Boolean, radius: Float) {
        (view.background as? Animatable)?.stop()
        if (!selected) {
            view.background = Ui.bg(0xFF232238.toInt(), radius)
            return
        }
        view.background = AnimatedSelectionBorderDrawable(
            0xFF232238.toInt(),
            0xFFFF7A12.toInt(),
            radius,
            Ui.dp(context, 2)
        )
        view.post {
            (view.background as? Animatable)?.start()
        }
    }

    /**
     * Makes the window background transparent so only the root's rounded drawable shows, and hides
     * the status and navigation bars with sticky immersive flags. It then clears
     * FLAG_NOT_FOCUSABLE so the dialog can take input.
     */
    private fun keepFullscreen(dialog: AlertDialog) {
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    /**
     * Applies the layout now and once more from the decor view's message queue.
     */
    private fun applyCenteredWindow(context: Context, dialog: AlertDialog) {
        val window = dialog.window ?: return
        applyWindowLayout(window, context)
        window.decorView.post { applyWindowLayout(window, context) }
    }

    // Centres the dialog and shifts it down by a fraction of the screen height.
    private fun applyWindowLayout(window: Window, context: Context) {
        window.attributes = window.attributes.apply {
            width = (context.resources.displayMetrics.widthPixels * 0.92f).toInt()
            height = Ui.dp(context, 486)
            gravity = Gravity.CENTER
            x = 0
            y = (context.resources.displayMetrics.heightPixels * VISUAL_CENTER_OFFSET_RATIO).toInt()
        }
        window.setGravity(Gravity.CENTER)
        window.decorView.setPadding(0, 0, 0, 0)
    }

    /**
     * Matches trimmed, Locale.ROOT-lowercased names, some English names and a few codes; any other
     * input gets the final fallback string.
     */
    private fun languageFlag(language: String): String = when (language.trim().lowercase(Locale.ROOT)) {
        "english", "en" -> "\uD83C\uDDEC\uD83C\uDDE7"
        "العربية" -> "\uD83C\uDDF8\uD83C\uDDE6"
        "türkçe" -> "\uD83C\uDDF9\uD83C\uDDF7"
        "indonesian", "indonesia", "bahasa indonesia" -> "\uD83C\uDDEE\uD83C\uDDE9"
        "portuguese", "portugues", "português" -> "\uD83C\uDDE7\uD83C\uDDF7"
        "hindi", "हिन्दी" -> "\uD83C\uDDEE\uD83C\uDDF3"
        "bengali", "bangla", "বাংলা" -> "\uD83C\uDDE7\uD83C\uDDE9"
        "urdu", "اردو" -> "\uD83C\uDDF5\uD83C\uDDF0"
        "vietnamese", "tieng viet", "tiếng việt" -> "\uD83C\uDDFB\uD83C\uDDF3"
        "thai", "ไทย" -> "\uD83C\uDDF9\uD83C\uDDED"
        "русский" -> "\uD83C\uDDF7\uD83C\uDDFA"
        "japanese", "ja", "日本語" -> "\uD83C\uDDEF\uD83C\uDDF5"
        else -> "\uD83C\uDF10"
    }

    /**
     * For example "Türkçe" becomes "Türkçe(tur)"; a name with no code shows "(en)".
     */
    private fun languageDisplayLabel(language: String): String = "$language(${languageCode(language)})"

    /**
     * Maps any accepted spelling to the listed name with the same code: "ru_RU" gives "ru", then
     * "Русский". Null, blank or unknown input gives null, and so does a code with no listed name,
     * such as "zh" giving "zh-CN".
     */
    private fun supportedLanguageName(value: String?): String? {
        val normalized = normalizedLanguageCode(value.orEmpty()) ?: return null
        return supportedLanguages.firstOrNull { normalizedLanguageCode(it) == normalized }
    }

    /**
     * False both for an unmappable name and for a code the game did not declare.
     */
    private fun isLanguageAvailable(supportedLanguageCodes: Set<String>, language: String): Boolean {
        val code = normalizedLanguageCode(language)
        return code != null && code in supportedLanguageCodes
    }

    /**
     * Trims, lowercases with Locale.ROOT and turns "_" into "-" before matching, so "EN_us"
     * becomes "en-us" and maps to "en". Names, native names, locale tags and the numbers "1" to
     * "12" collapse to the same codes, which are not all two-letter tags ("tur", "idn", "ptbr").
     */
    private fun normalizedLanguageCode(language: String): String? = when (language.trim().lowercase(Locale.ROOT).replace('_', '-')) {
        "english", "en", "en-us", "en-gb" -> "en"
        "arabic", "ar", "العربية", "ar-sa" -> "ar"
        "turkish", "tur", "türkçe", "tr", "tr-tr" -> "tur"
        "indonesian", "idn", "indonesia", "bahasa indonesia", "id", "id-id", "in" -> "idn"
        "portuguese", "ptbr", "portugues", "português", "pt", "pt-br" -> "ptbr"
        "hindi", "hi", "हिन्दी", "hi-in" -> "hi"
        "bengali", "bangla", "bn", "বাংলা", "bn-bd" -> "bn"
        "urdu", "ur", "اردو", "ur-pk" -> "ur"
        "vietnamese", "vi", "tieng viet", "tiếng việt", "vi-vn" -> "vi"
        "thai", "th", "ไทย", "th-th" -> "th"
        "russian", "ru", "русский", "ru-ru" -> "ru"
        "japanese", "ja", "日本語", "ja-jp" -> "ja"
        "zh", "中文", "zh-cn", "chinese" -> "zh-CN"
        "1" -> "en"
        "2" -> "ar"
        "3" -> "tur"
        "4" -> "idn"
        "5" -> "ptbr"
        "6" -> "hi"
        "7" -> "bn"
        "8" -> "ur"
        "9" -> "vi"
        "10" -> "th"
        "11" -> "ru"
        "12" -> "ja"
        else -> null
    }

    /**
     * Falls back to "en" when the name maps to no code.
     */
    private fun languageCode(language: String): String = normalizedLanguageCode(language) ?: "en"

    /**
     * A short form of the status line: READY and FAILED get fixed labels, downloading and
     * extracting show the percent (for example "Zip 42%"), and every other phase shows plain
     * "Zip".
     */
    private fun offlinePackageLabel(status: OfflinePackageManager.Status): String {
        return when (status.phase) {
            OfflinePackageManager.Phase.READY -> "Zip Ready"
            OfflinePackageManager.Phase.FAILED -> "Zip Failed"
            OfflinePackageManager.Phase.DOWNLOADING,
            OfflinePackageManager.Phase.EXTRACTING -> "Zip ${status.percent}%"
            else -> "Zip"
        }
    }

    /**
     * One GradientDrawable with fill, corner radius and a stroke of the given pixel width; used
     * for the dialog frame and the height box.
     */
    private fun roundedStroke(fill: Int, radius: Float, stroke: Int, width: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius
            setStroke(width, stroke)
        }
    }
}
