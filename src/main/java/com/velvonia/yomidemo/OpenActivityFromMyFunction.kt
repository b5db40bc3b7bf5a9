/*
 * Wraps MainActivity.openActivityFromMy as a function object that takes an ActivityPopup, so it
 * can be passed as a callback.
 */
package com.velvonia.yomidemo

import com.velvonia.yomidemo.mgr.ActivityPopup

internal class OpenActivityFromMyFunction(private val activity: MainActivity) : (ActivityPopup) -> Unit {
    override fun invoke(popup: ActivityPopup) = activity.openActivityFromMy(popup)
}
