/*
 * Wraps MainActivity.openGameFromActivityPage as a callback that takes a game name.
 */
package com.velvonia.yomidemo

internal class OpenGameFromActivityPageFunction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(gameName: String) = activity.openGameFromActivityPage(gameName)
}
