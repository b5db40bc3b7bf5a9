/*
 * Restarts the app in a fresh process. restart() launches this activity in a new task with the
 * caller's pid, then finishes the caller's activities. onCreate kills that old process and, 250 ms
 * later, relaunches the launcher activity in a cleared task before removing its own task.
 */
package com.velvonia.yomidemo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

internal class EnvironmentRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val oldPid = intent.getIntExtra(EXTRA_OLD_PID, -1)
        // A missing extra gives -1 and skips the kill. The pid check also keeps this activity from
        // killing its own process.
        if (oldPid > 0 && oldPid != android.os.Process.myPid()) {
            android.os.Process.killProcess(oldPid)
        }
        Handler(Looper.getMainLooper()).postDelayed({
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(this)
            }
            finishAndRemoveTask()
        }, RESTART_DELAY_MS)
    }

    companion object {
        private const val EXTRA_OLD_PID = "old_pid"
        private const val RESTART_DELAY_MS = 250L

        fun restart(context: Context) {
            val intent = Intent(context, EnvironmentRestartActivity::class.java)
                .putExtra(EXTRA_OLD_PID, android.os.Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            context.startActivity(intent)
            (context as? Activity)?.finishAffinity()
        }
    }
}
