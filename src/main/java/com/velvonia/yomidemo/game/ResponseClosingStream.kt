/*
 * Lets callers hold a plain InputStream while the OkHttp Response stays open until that stream
 * closes.
 */
package com.velvonia.yomidemo.game

import java.io.FilterInputStream
import java.io.InputStream
import okhttp3.Response

/** Closes the HTTP response together with the wrapped stream. */
internal class ResponseClosingStream(
    private val response: Response,
    stream: InputStream,
) : FilterInputStream(stream) {
    override fun close() {
        // runCatching swallows stream close errors, so response.close() still runs.
        runCatching { super.close() }
        response.close()
    }
}
