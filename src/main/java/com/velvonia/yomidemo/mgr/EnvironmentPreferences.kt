/*
 * Keeps one global preferences file that holds the active environment, plus a separate preferences
 * file and storage folder for each environment. It also moves data from the older single-file
 * layout into that scheme. initialize should run before the per-environment stores are used,
 * because migrateLegacyData copies legacy keys and moves legacy directories into the active
 * environment's locations. Each accessor resolves its store through the application context on
 * every call, so any Context may be passed.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import android.content.SharedPreferences
import java.io.File

object EnvironmentPreferences {
    private const val GLOBAL_PREFS = "yomi_demo_global"
    private const val LEGACY_PREFS = "yomi_demo"
    private const val MIGRATION_COMPLETE = "environment_storage_migration_v1"

    /**
     * Volatile so the unlocked check in initialize sees a write made inside the lock by another
     * thread.
     */
    @Volatile private var initialized = false

    fun initialize(context: Context) {
        if (initialized) return
        // Double-checked locking runs migration at most once per process; if migration stops
        // early, the completion flag stays unset and a later process tries again.
        synchronized(this) {
            if (initialized) return
            migrateLegacyData(context.applicationContext)
            initialized = true
        }
    }

    fun global(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE)

    fun activeEnv(context: Context): String =
        AppConfig.normalizeEnv(global(context).getString(AppConfig.PREF_ENV, AppConfig.DEFAULT_ENV))

    fun current(context: Context): SharedPreferences = forEnv(context, activeEnv(context))

    fun forEnv(
        context: Context,
        env: String,
    ): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "yomi_demo_env_${suffix(env)}",
            Context.MODE_PRIVATE,
        )

    fun setActiveEnv(
        context: Context,
        env: String,
    ): Boolean =
        global(context)
            .edit()
            .putString(AppConfig.PREF_ENV, AppConfig.normalizeEnv(env))
            .commit()

    /**
     * The suffix names both the preferences file and the env/ storage folder, which keeps each
     * environment's data apart; any value matching none of the three listed constants shares the
     * last suffix.
     */
    fun suffix(env: String): String =
        when (AppConfig.normalizeEnv(env)) {
            AppConfig.ENV_DEMO -> "demo"
            AppConfig.ENV_TEST -> "test"
            AppConfig.ENV_INTERNAL_TEST -> "internal_test"
            else -> "210"
        }

    private fun migrateLegacyData(context: Context) {
        val global = global(context)
        if (global.getBoolean(MIGRATION_COMPLETE, false)) return

        val legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        val env =
            AppConfig.normalizeEnv(
                global.getString(AppConfig.PREF_ENV, null)
                    ?: legacy.getString(AppConfig.PREF_ENV, AppConfig.DEFAULT_ENV),
            )
        // The chosen environment is saved first, and if that commit fails nothing else is touched.
        if (!global.edit().putString(AppConfig.PREF_ENV, env).commit()) return

        val target = forEnv(context, env)
        val editor = target.edit()
        // Keys already in the target keep their values over legacy ones, and PREF_ENV is skipped
        // because it lives only in the global store.
        legacy.all.forEach { (key, value) ->
            if (key != AppConfig.PREF_ENV && !target.contains(key)) editor.putValue(key, value)
        }
        if (!editor.commit()) return

        // Every directory is moved, even if an earlier move failed.
        val cacheMigrated =
            moveLegacyDirectory(
                File(context.cacheDir, "game_images"),
                EnvironmentStorage.cacheDir(context, "game_images", env),
            ) and
                moveLegacyDirectory(
                    File(context.cacheDir, "game_videos"),
                    EnvironmentStorage.cacheDir(context, "game_videos", env),
                )
        val filesMigrated =
            moveLegacyDirectory(
                File(context.filesDir, "offline-packages"),
                EnvironmentStorage.filesDir(context, "offline-packages", env),
            )
        // Legacy data is cleared and the flag set only when every step succeeded; for example, a
        // failed video move leaves the legacy prefs intact so the next run retries.
        if (cacheMigrated && filesMigrated && legacy.edit().clear().commit()) {
            global.edit().putBoolean(MIGRATION_COMPLETE, true).commit()
        }
    }

    private fun SharedPreferences.Editor.putValue(
        key: String,
        value: Any?,
    ) {
        // Values of any other type, including null, match no branch and are not copied; non-string
        // set members are dropped.
        when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is Boolean -> putBoolean(key, value)
            is Set<*> -> putStringSet(key, value.mapNotNull { it as? String }.toSet())
        }
    }

    private fun moveLegacyDirectory(
        source: File,
        target: File,
    ): Boolean {
        // A missing source counts as already moved.
        if (!source.exists()) return true
        target.parentFile?.mkdirs()
        if (!target.exists() && source.renameTo(target)) return true
        // Rename failed or target exists: fall back to copy and delete.
        return runCatching {
            // With overwrite false, copyRecursively fails when a target file already exists, and
            // runCatching turns that exception into false; the source is deleted only after a full
            // copy.
            source.copyRecursively(target, overwrite = false) && source.deleteRecursively()
        }.getOrDefault(false)
    }
}
