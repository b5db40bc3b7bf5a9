/*
 * Sets up each process at startup. It initializes environment preferences and network monitoring,
 * then pushes the active environment into AppConfig. On Android P and later it tags WebView
 * storage with a suffix derived from that environment, except in the restart process.
 */
package com.velvonia.yomidemo

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.NetworkStateMonitor
import java.io.File

internal class YomiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Preferences are initialized before activeEnv reads them on the next lines.
        EnvironmentPreferences.initialize(this)
        NetworkStateMonitor.initialize(this)
        val activeEnv = EnvironmentPreferences.activeEnv(this)
        AppConfig.applyEnv(activeEnv)
        // Each environment gets its own WebView data directory; the restart
        // helper process is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isRestartProcess()) {
            // setDataDirectorySuffix throws if WebView was already used in this process. The
            // failure is only logged, and startup continues.
            runCatching {
                WebView.setDataDirectorySuffix(
                    "env_${EnvironmentPreferences.suffix(activeEnv)}",
                )
            }.onFailure {
                Log.e(TAG, "Unable to select WebView profile for $activeEnv", it)
            }
        }
    }

    private fun isRestartProcess(): Boolean {
        // Before P, the name comes from /proc/self/cmdline, whose trailing NUL bytes are trimmed.
        // A read failure yields an empty name, which counts as not the restart process.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            runCatching {
                File("/proc/self/cmdline").readText().trimEnd('\u0000')
            }.getOrDefault("")
        }
        // For example, "com.velvonia.yomidemo:environment_restart" matches, and "com.velvonia.yomidemo"
        // does not.
        return processName.endsWith(":environment_restart")
    }

    private companion object {
        const val TAG = "YomiApplication"
    }
}
