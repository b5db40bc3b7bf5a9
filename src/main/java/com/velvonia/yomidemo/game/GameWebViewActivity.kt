package com.velvonia.yomidemo.game

/** Name of the JavaScript bridge exposed to the game WebView. */
internal const val GAME_BRIDGE_NAME = "yomi"
