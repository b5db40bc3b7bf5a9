/*
 * Resolves the debug console mode stored per environment: read looks up KEY_MODE in that
 * environment's preferences and falls back to defaultMode when the value is missing or not one of
 * MODES.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context

object DebugConsoleSettings {
    const val KEY_MODE = "vconsole_mode"

    const val MODE_OPEN = "open"
    const val MODE_CLOSE = "close"
    const val MODE_DEFAULT = "default"

    val MODES: List<String> = listOf(MODE_OPEN, MODE_CLOSE, MODE_DEFAULT)

    /**
     * The demo environment, after normalization, starts with the console closed.
     */
    fun defaultMode(env: String): String =
        if (AppConfig.normalizeEnv(env) == AppConfig.ENV_DEMO) MODE_CLOSE else MODE_DEFAULT

    fun read(
        context: Context,
        env: String = EnvironmentPreferences.activeEnv(context),
    ): String {
        val fallback = defaultMode(env)
        return EnvironmentPreferences.forEnv(context, env)
            .getString(KEY_MODE, fallback)
            ?.takeIf { it in MODES }
            ?: fallback
    }
}
