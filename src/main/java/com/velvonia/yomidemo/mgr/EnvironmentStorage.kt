/*
 * Builds per-environment directories as env/<suffix> under the app's cache and files directories,
 * using the same suffix as the preferences file names. env defaults to the active environment,
 * read again on each call. These methods only return File paths and create nothing on disk.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import java.io.File

object EnvironmentStorage {
    fun cacheRoot(
        context: Context,
        env: String = EnvironmentPreferences.activeEnv(context),
    ): File = File(context.applicationContext.cacheDir, "env/${EnvironmentPreferences.suffix(env)}")

    fun filesRoot(
        context: Context,
        env: String = EnvironmentPreferences.activeEnv(context),
    ): File = File(context.applicationContext.filesDir, "env/${EnvironmentPreferences.suffix(env)}")

    fun cacheDir(
        context: Context,
        name: String,
        env: String = EnvironmentPreferences.activeEnv(context),
    ): File = File(cacheRoot(context, env), name)

    fun filesDir(
        context: Context,
        name: String,
        env: String = EnvironmentPreferences.activeEnv(context),
    ): File = File(filesRoot(context, env), name)
}
