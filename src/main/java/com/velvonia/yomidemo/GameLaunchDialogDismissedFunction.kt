/*
 * Wraps MainActivity.onGameLaunchDialogDismissed as a no-argument function object usable as a
 * callback.
 */
package com.velvonia.yomidemo

internal class GameLaunchDialogDismissedFunction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.onGameLaunchDialogDismissed()
}
