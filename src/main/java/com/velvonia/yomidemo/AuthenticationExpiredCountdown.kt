/*
 * Runs on MainActivity's main handler once per second. Each run writes the remaining seconds into
 * the dialog text, decrements the shared counter and reposts itself. It stops quietly once the
 * dialog is hidden; at zero it clears authenticationErrorCountdown, dismisses the dialog and shows
 * login.
 */
package com.velvonia.yomidemo

import android.app.AlertDialog
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AuthenticationExpiredCountdown(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val remainingSeconds: Ref.IntRef,
    private val activity: MainActivity,
    private val content: TextView,
) : Runnable {
    override fun run() {
        // The dialog sits in a Ref so it can be assigned after this runnable is built; a null
        // element throws.
        val visibleDialog = dialog.element
            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
        if (!visibleDialog.isShowing) return
        // Starting at 3, the runs show 3, 2 and 1, then the fourth run finds 0 and goes to login.
        if (remainingSeconds.element <= 0) {
            activity.authenticationErrorCountdown = null
            (dialog.element
                ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized"))
                .dismiss()
            activity.showLogin()
            return
        }
        content.text = "Your authorization has expired.\n" +
            "Returning to login in ${remainingSeconds.element}s..."
        remainingSeconds.element--
        activity.mainHandler.postDelayed(this, 1000L)
    }
}
