/*
 * Builds and shows a settings dialog, entirely in code, where the user picks an environment, a
 * game height range and a debug console mode, and saves the last two separately for each
 * environment. `show` loads the active environment's stored values into local variables. It then
 * builds three groups of option chips whose click handlers update those variables and call refresh
 * lambdas that restyle each chip by comparing its tag with the current choice. Confirm writes the
 * choices into the selected environment's preferences, makes that environment active, applies it
 * to AppConfig, dismisses the dialog and reports the result through the callback. `allowedHeights`
 * lets other code turn the active environment's stored range into a list of height percentages.
 */
package com.velvonia.yomidemo.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.DebugConsoleSettings
import com.velvonia.yomidemo.mgr.EnvironmentPreferences

/**
 * Holds no selection state of its own; every selection lives in locals captured by the closures of
 * one `show` call, so each dialog instance keeps its own choices.
 */
object LoginSettingsDialog {
    /**
     * Stored in each environment's own preference store, not a shared one, so switching
     * environments also switches the stored range.
     */
    const val KEY_GAME_HEIGHT_RANGE = "game_height_range"
    const val HEIGHT_RANGE_NEW = "new"
    const val HEIGHT_RANGE_LEGACY = "legacy"

    /**
     * Percent steps that `allowedHeights` returns: NEW_HEIGHTS for any stored range other than
     * HEIGHT_RANGE_LEGACY, LEGACY_HEIGHTS for legacy.
     */
    val NEW_HEIGHTS = listOf(70, 80, 90, 100)
    val LEGACY_HEIGHTS = listOf(50, 60, 70, 80, 90, 100)

    /**
     * ARGB literals exceed Int.MAX_VALUE as Long, hence `toInt()`; SELECTED_COLOR colours both the
     * Confirm button and the animated selection border.
     */
    private val SELECTED_COLOR = 0xFFFF7A12.toInt()
    private val CHIP_BG = 0xFF232238.toInt()
    private val MUTED_TEXT = 0xFFA9A5C7.toInt()

    fun show(context: Context, onSettingsSaved: (env: String, heightRange: String, debugMode: String, envChanged: Boolean) -> Unit) {
        // Kept unchanged so Confirm can report whether the saved environment differs from the one
        // active when the dialog opened.
        val activeEnv = EnvironmentPreferences.activeEnv(context)
        var selectedEnv = activeEnv
        var selectedHeightRange = readHeightRange(context, selectedEnv)
        var selectedDebugMode = DebugConsoleSettings.read(context, selectedEnv)
        // Declared up front as nullable vars because the environment chip handlers, built first,
        // must refresh the height and debug groups whose lambdas are only assigned later; every
        // one is set before the dialog can receive a click.
        var refreshEnvOptions: (() -> Unit)? = null
        var refreshHeightRangeOptions: (() -> Unit)? = null
        var refreshDebugConsoleOptions: (() -> Unit)? = null
        // Created before any view so the close button and Confirm handlers can capture it and
        // dismiss it.
        val dialog = AlertDialog.Builder(context).create()
        val root = Ui.vertical(context).apply {
            background = roundedStroke(0xFF171729.toInt(), Ui.dp(context, 8).toFloat(), 0xFF33324A.toInt(), Ui.dp(context, 1))
        }
        root.addView(FrameLayout(context).apply {
            setPadding(Ui.dp(context, 11), Ui.dp(context, 4), Ui.dp(context, 11), Ui.dp(context, 4))
            addView(Ui.text(context, "Settings", 14, Color.WHITE, true).apply { gravity = Gravity.CENTER }, Ui.matchFrame())
            addView(Ui.text(context, "×", 19, 0xFF797894.toInt(), false).apply {
                gravity = Gravity.CENTER
                background = Ui.bg(0xFF222139.toInt(), Ui.dp(context, 10).toFloat())
                setOnClickListener { dialog.dismiss() }
            }, FrameLayout.LayoutParams(Ui.dp(context, 28), Ui.dp(context, 28), Gravity.END or Gravity.CENTER_VERTICAL))
        }, Ui.matchWidth(Ui.dp(context, 39)))
        root.addView(View(context).apply { setBackgroundColor(0xFF2B2B40.toInt()) }, Ui.matchWidth(Ui.dp(context, 1)))

        root.addView(Ui.vertical(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 16), Ui.dp(context, 20), 0)
            addView(sectionTitle(context, "Environment"))
            addView(Ui.space(context, 8))
            val envOptions = mutableListOf<TextView>()
            // `chunked(2)` lays the environments out two per row, so the four values give two rows
            // of two equal chips.
            val envRows = envValues().chunked(2)
            val envGrid = Ui.vertical(context).apply { gravity = Gravity.CENTER_HORIZONTAL }
            envRows.forEachIndexed { rowIndex, row ->
                envGrid.addView(Ui.horizontal(context).apply {
                    gravity = Gravity.CENTER
                    row.forEachIndexed { index, env ->
                        addView(optionChip(context, env).apply {
                            tag = env
                            setOnClickListener {
                                // Clicking the already selected environment does nothing, so
                                // height and debug picks not yet saved are not reloaded and lost.
                                if (env != selectedEnv) {
                                    selectedEnv = env
                                    // On an env switch, the height range and the debug mode are
                                    // reloaded from that env's stored values.
                                    selectedHeightRange = readHeightRange(context, selectedEnv)
                                    selectedDebugMode = DebugConsoleSettings.read(context, selectedEnv)
                                    refreshEnvOptions?.invoke()
                                    refreshHeightRangeOptions?.invoke()
                                    refreshDebugConsoleOptions?.invoke()
                                }
                            }
                            envOptions.add(this)
                        }, LinearLayout.LayoutParams(0, Ui.dp(context, 32), 1f))
                        if (index != row.lastIndex) addView(Ui.space(context, 8, 1))
                    }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                if (rowIndex != envRows.lastIndex) envGrid.addView(Ui.space(context, 8))
            }
            // Invoked once right away so the initially selected environment is highlighted before
            // any click.
            refreshEnvOptions = { refreshOptionChips(envOptions, selectedEnv, context) }
            refreshEnvOptions?.invoke()
            addView(envGrid, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(Ui.space(context, 16))
            addView(sectionTitle(context, "Game Adaptation Range"))
            addView(Ui.space(context, 8))
            val heightRangeChips = mutableListOf<TextView>()
            val heightOptions = Ui.vertical(context).apply { gravity = Gravity.CENTER_HORIZONTAL }
            refreshHeightRangeOptions = { refreshOptionChips(heightRangeChips, selectedHeightRange, context) }
            // The tag holds the option value while the chip shows the label; selection matching in
            // `refreshOptionChips` uses only the tag.
            heightRangeOptions().forEachIndexed { index, option ->
                heightOptions.addView(optionChip(context, option.label).apply {
                    tag = option.value
                    setOnClickListener {
                        selectedHeightRange = option.value
                        refreshHeightRangeOptions?.invoke()
                    }
                    heightRangeChips.add(this)
                }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 32)))
                // `heightRangeOptions()` builds a new list on each call; with two options, a
                // spacer goes only after the first chip.
                if (index != heightRangeOptions().lastIndex) heightOptions.addView(Ui.space(context, 8))
            }
            refreshHeightRangeOptions?.invoke()
            addView(heightOptions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(Ui.space(context, 16))
            addView(sectionTitle(context, "Debug Console"))
            addView(Ui.space(context, 8))
            val debugConsoleChips = mutableListOf<TextView>()
            val debugOptions = Ui.horizontal(context).apply { gravity = Gravity.CENTER }
            refreshDebugConsoleOptions = { refreshOptionChips(debugConsoleChips, selectedDebugMode, context) }
            // The three debug chips share one horizontal row, wrapping their content, with 8dp
            // spacers only between them.
            debugConsoleOptions().forEachIndexed { index, option ->
                debugOptions.addView(optionChip(context, option.label).apply {
                    tag = option.value
                    setOnClickListener {
                        selectedDebugMode = option.value
                        refreshDebugConsoleOptions?.invoke()
                    }
                    debugConsoleChips.add(this)
                })
                if (index != debugConsoleOptions().lastIndex) debugOptions.addView(Ui.space(context, 8, 1))
            }
            refreshDebugConsoleOptions?.invoke()
            addView(debugOptions)
            // A zero-height weighted view takes up the spare height, pushing the footer text to
            // the bottom of the body section.
            addView(View(context), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(Ui.text(context, "AppVer: 1.2.9  |  Torvavik SDK", 12, 0xFF8DF2D1.toInt(), true).apply { gravity = Gravity.CENTER })
            addView(Ui.space(context, 12))
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        root.addView(FrameLayout(context).apply {
            setPadding(Ui.dp(context, 20), 0, Ui.dp(context, 20), Ui.dp(context, 11))
            addView(Button(context).apply {
                text = "Confirm"
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = Ui.bg(SELECTED_COLOR, Ui.dp(context, 8).toFloat())
                setOnClickListener {
                    // Computed before `setActiveEnv` runs, since afterwards the active environment
                    // would already equal the selection.
                    val envChanged = selectedEnv != activeEnv
                    // Both values are written to the selected environment's store even if
                    // unchanged; `commit()` writes synchronously, so they are saved before the
                    // callback runs.
                    EnvironmentPreferences.forEnv(context, selectedEnv).edit()
                        .putString(KEY_GAME_HEIGHT_RANGE, selectedHeightRange)
                        .putString(DebugConsoleSettings.KEY_MODE, selectedDebugMode)
                        .commit()
                    // Order is persist, mark active, apply to AppConfig, dismiss, then notify, so
                    // the callback sees the new environment already in effect.
                    EnvironmentPreferences.setActiveEnv(context, selectedEnv)
                    AppConfig.applyEnv(selectedEnv)
                    dialog.dismiss()
                    onSettingsSaved(selectedEnv, selectedHeightRange, selectedDebugMode, envChanged)
                }
            }, Ui.matchFrame())
        }, Ui.matchWidth(Ui.dp(context, 48)))

        dialog.setView(root)
        // The window starts out not focusable; `keepFullscreen` sets the immersive UI flags and
        // then clears this flag so the dialog can take input.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        )
        // Runs once the dialog is shown: width is 92% of the screen, e.g. 1080 px gives (1080 ×
        // 0.92).toInt() = 993 px, and height is fixed at 430dp.
        dialog.setOnShowListener {
            keepFullscreen(dialog)
            dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.92f).toInt(), Ui.dp(context, 430))
            applyVisualCenterPosition(context, dialog)
        }
        // Fullscreen and centering are applied right after `show()` as well as in the show
        // listener, which runs later.
        dialog.show()
        keepFullscreen(dialog)
        applyVisualCenterPosition(context, dialog)
    }

    fun allowedHeights(context: Context): List<Int> {
        val env = EnvironmentPreferences.activeEnv(context)
        // Any stored value other than the legacy constant, including a missing one, yields
        // NEW_HEIGHTS.
        return if (readHeightRange(context, env) == HEIGHT_RANGE_LEGACY) LEGACY_HEIGHTS else NEW_HEIGHTS
    }

    /**
     * Unknown strings are rejected by `takeIf`: a stored "old" becomes null and falls back to
     * HEIGHT_RANGE_NEW, as does a missing key.
     */
    private fun readHeightRange(context: Context, env: String): String {
        return EnvironmentPreferences.forEnv(context, env)
            .getString(KEY_GAME_HEIGHT_RANGE, HEIGHT_RANGE_NEW)
            ?.takeIf { it in heightRangeValues() }
            ?: HEIGHT_RANGE_NEW
    }

    /**
     * At most one chip is active, the one whose tag equals `selected`; if no tag matches, every
     * chip is drawn unselected.
     */
    private fun refreshOptionChips(chips: List<TextView>, selected: String, context: Context) {
        chips.forEach { chip ->
            val active = chip.tag == selected
            // The radius passed here matches `optionChip`, so selected and unselected chips keep
            // the same corner shape.
            applyOptionSelectionBackground(context, chip, active, Ui.dp(context, 14).toFloat())
            chip.setTextColor(if (active) Color.WHITE else MUTED_TEXT)
        }
    }

    private fun sectionTitle(context: Context, value: String): TextView =
        Ui.text(context, value, 14, 0xFF8DF2D1.toInt(), true).apply { gravity = Gravity.CENTER }

    private fun optionChip(context: Context, value: String): TextView =
        Ui.text(context, value, 12, MUTED_TEXT, true).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(context, 10), Ui.dp(context, 6), Ui.dp(context, 10), Ui.dp(context, 6))
            background = Ui.bg(CHIP_BG, Ui.dp(context, 14).toFloat())
        }

    private fun applyOptionSelectionBackground(context: Context, view: View, active: Boolean, radius: Float) {
        (view.background as? Animatable)?.stop()
        if (!active) {
            view.background = Ui.bg(CHIP_BG, radius)
            return
        }
        // The selected chip gets an animated 2dp border in SELECTED_COLOR over the normal chip
        // colour.
        view.background = AnimatedSelectionBorderDrawable(CHIP_BG, SELECTED_COLOR, radius, Ui.dp(context, 2))
        // Starting is posted to the view's message queue rather than done inline, so it runs after
        // the current pass has finished with the view.
        view.post { (view.background as? Animatable)?.start() }
    }

    private fun keepFullscreen(dialog: AlertDialog) {
        val window = dialog.window ?: return
        // A transparent window background leaves only the root's rounded, stroked drawable
        // visible.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Hides the status and navigation bars in sticky immersive mode, so bars revealed by a
        // swipe hide again on their own.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    private fun applyVisualCenterPosition(context: Context, dialog: AlertDialog) {
        val window = dialog.window ?: return
        // Applied at once and again after layout, because the dialog may be positioned again once
        // its decor view is measured.
        centerWindow(window)
        // Apply again once the decor view has been laid out.
        window.decorView.post { centerWindow(window) }
    }

    private fun centerWindow(window: Window) {
        // The changed attributes are reassigned to the window, because editing the returned object
        // alone does not update the live window.
        window.attributes = window.attributes.apply {
            gravity = Gravity.CENTER
            // Resetting `y` removes any vertical offset, so the dialog sits at the exact centre.
            y = 0
        }
    }

    private fun roundedStroke(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
        }

    /**
     * This order sets the chip order in the environment grid, row by row.
     */
    private fun envValues() = listOf(AppConfig.ENV_210, AppConfig.ENV_INTERNAL_TEST, AppConfig.ENV_TEST, AppConfig.ENV_DEMO)
    private fun heightRangeValues() = listOf(HEIGHT_RANGE_NEW, HEIGHT_RANGE_LEGACY)
    private fun heightRangeOptions() = listOf(
        HeightRangeOption(HEIGHT_RANGE_NEW, "New: 70% 80% 90% 100%"),
        HeightRangeOption(HEIGHT_RANGE_LEGACY, "Legacy: 50% 60% 70% 80% 90% 100%"),
    )

    private fun debugConsoleOptions() = listOf(
        DebugConsoleOption(DebugConsoleSettings.MODE_OPEN, "Open"),
        DebugConsoleOption(DebugConsoleSettings.MODE_CLOSE, "Close"),
        DebugConsoleOption(DebugConsoleSettings.MODE_DEFAULT, "Default"),
    )

    /**
     * `value` is what gets stored and compared; `label` is only the chip text.
     */
    private data class HeightRangeOption(val value: String, val label: String)
    private data class DebugConsoleOption(val value: String, val label: String)
}
