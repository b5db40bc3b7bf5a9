/*
 * Wraps MainActivity.closeActivityPage as a no-argument function object usable as a callback.
 */
package com.velvonia.yomidemo

internal class CloseActivityPageFunction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.closeActivityPage()
}
