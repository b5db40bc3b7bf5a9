/*
 * Logs each OkHttp call to the Android debug log through an interceptor, masking sensitive data
 * first. Each call gets a number, then the method, redacted URL and environment are logged,
 * followed by either the failure or the status, timing, type and size. When includeBodies is set,
 * request and response bodies go through logBody, which redacts embedded URLs and credential-like
 * JSON values before splitting long lines.
 */
package com.velvonia.yomidemo.mgr

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Regex
import kotlin.text.RegexOption
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

internal object ActivityNetworkLog {
    private const val TAG = "ActivityPopupApi"
    private const val LOG_LINE_LIMIT = 900
    private const val RESPONSE_LIMIT_BYTES = 32 * 1024L

    /**
     * Shared atomic counter so concurrent calls get distinct ids that pair each request line with
     * its response line.
     */
    private val requestIds = AtomicInteger()
    private val urlPattern = Regex("""https?://[^\s"<>]+""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 keeps the quoted key and colon, so only the string value is replaced, e.g.
     * "password": "x" becomes "password": "[redacted]".
     */
    private val credentialPattern = Regex(
        """("(?:authorization|access[_-]?token|refresh[_-]?token|id[_-]?token|token|password|secret|cookie)"\s*:\s*)"[^"\\]*(?:\\.[^"\\]*)*"""",
        RegexOption.IGNORE_CASE,
    )

    fun interceptor(includeBodies: Boolean): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val requestId = "[${requestIds.incrementAndGet()}]"
        val safeUrl = redactUrl(request.url.toString())
        // Only the header's presence is logged, never its value.
        val authorization = if (request.header("Authorization") != null) " Authorization=[redacted]" else ""
        val started = SystemClock.elapsedRealtime()

        Log.d(TAG, "$requestId --> ${request.method} $safeUrl env=${AppConfig.currentEnv}$authorization")
        if (includeBodies) {
            request.body?.let { body ->
                val buffer = Buffer()
                // Copies the body into a local buffer to read its text, which is always decoded as
                // UTF-8.
                body.writeTo(buffer)
                logBody("$requestId request body", buffer.readUtf8())
            }
        }

        val response = try {
            chain.proceed(request)
        } catch (exception: IOException) {
            Log.d(
                TAG,
                "$requestId <-- ${request.method} $safeUrl failed " +
                    "(${exception::class.java.simpleName}, ${elapsedMs(started)} ms)",
            )
            // Rethrown unchanged; the interceptor only adds a log line.
            throw exception
        }

        val contentType = response.body?.contentType()?.toString() ?: "unknown"
        // contentLength is -1 when unknown, so negative values also print unknown.
        val contentLength = response.body?.contentLength()?.takeIf { it >= 0 }?.toString() ?: "unknown"
        Log.d(
            TAG,
            "$requestId <-- HTTP ${response.code} ${request.method} " +
                "${redactUrl(response.request.url.toString())} (${elapsedMs(started)} ms) " +
                "type=$contentType bytes=$contentLength",
        )

        if (includeBodies) {
            logResponseBody(requestId, response)
        }
        response
    }

    private fun logResponseBody(requestId: String, response: Response) {
        runCatching {
            // Peeks one byte past the limit so truncation can be detected without consuming the
            // body, e.g. a 40 KB body yields 32769 bytes, shows 32768 and adds a truncation note.
            val rawBytes = response.peekBody(RESPONSE_LIMIT_BYTES + 1).bytes()
            val visibleBytes = minOf(rawBytes.size, RESPONSE_LIMIT_BYTES.toInt())
            val charset = response.body?.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            logBody("$requestId response body", String(rawBytes, 0, visibleBytes, charset))
            if (rawBytes.size > visibleBytes) {
                Log.d(TAG, "$requestId response body truncated at $visibleBytes bytes")
            }
        }.onFailure { exception ->
            Log.d(TAG, "$requestId response body unavailable (${exception::class.java.simpleName})")
        }
    }

    private fun logBody(label: String, body: String) {
        // Unescaping \/ first lets urlPattern match JSON-escaped URLs.
        val sanitizedBody = body
            .replace("\\/", "/")
            .replace(urlPattern) { redactUrl(it.value) }
            .replace(credentialPattern) { match ->
                """${match.groupValues[1]}"[redacted]""""
            }
        val text = sanitizedBody.ifEmpty { "(empty)" }
        // Splitting into LOG_LINE_LIMIT-sized parts keeps each log entry at most 900 characters.
        text.lineSequence().forEach { line ->
            line.chunked(LOG_LINE_LIMIT).forEach { part -> Log.d(TAG, "$label $part") }
        }
    }

    private fun redactUrl(url: String): String {
        val parsed = url.toHttpUrlOrNull() ?: return "[invalid URL]"
        val redacted = parsed.newBuilder().username("").password("").query(null).fragment(null).build()
        return if (parsed.query == null) redacted.toString() else "$redacted?[redacted]"
    }

    private fun elapsedMs(started: Long): Long = SystemClock.elapsedRealtime() - started

    // Web page events are not logged.
    fun webPage(url: String, event: String) {
    }
}
