/*
 * Exposes one operation, open(), which takes no arguments and returns nothing.
 */
package com.velvonia.yomidemo.game

internal interface GameWebViewLoader {
    fun open()
}
