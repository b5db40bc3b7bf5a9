/*
 * Builders derive from one shared client that retries on connection failure.
 */
package com.velvonia.yomidemo.mgr

import okhttp3.OkHttpClient

object ResourceHttpClientPool {
    private val baseClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .build()

    fun newBuilder(): OkHttpClient.Builder = baseClient.newBuilder()
}
