/*
 * Wraps the account endpoints for the activity popup and the download of its poster image.
 * getCurrent and loadPoster both go through enqueue, which runs the OkHttp call asynchronously and
 * posts the result to the main thread. Any HTTP failure, non-2xx code or decode exception reaches
 * the caller as null. saveState does not use enqueue: it sends only flags set to true and makes at
 * most one retry, 500 ms later.
 */
package com.velvonia.yomidemo.mgr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object ActivityPopupApi {
    private const val TAG = "ActivityPopupApi"
    private const val POSTER_TIMEOUT_MS = 15_000L
    /**
     * Every result callback and every state retry is posted to this main-looper handler, so
     * onResult runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Redirects are not followed, so a 3xx counts as not successful: getCurrent delivers null and
     * saveState logs a rejection.
     */
    private val accountClient = OkHttpClient.Builder()
        .callTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    private val posterClient = OkHttpClient.Builder()
        .callTimeout(POSTER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    /**
     * A null result covers several cases: "data" is JSON null, the call failed, status is not
     * "ok", a required field is missing or has the wrong type, or pageUrl does not parse.
     */
    fun getCurrent(
        token: String,
        onResult: (ActivityPopup?) -> Unit,
    ) = enqueue(
        client = accountClient,
        request = accountRequest("get-current-activity-popup", token).get().build(),
        decode = { response ->
            val data = response.data()
            if (data.isNull("data")) {
                null
            } else {
                val item = data.getJSONObject("data")
                val pageUrl = item.getString("pageUrl")
                // Popups whose page URL can't be parsed are treated as invalid
                requireNotNull(pageUrl.toHttpUrlOrNull())
                ActivityPopup(
                    id = item.getLong("id"),
                    name = item.getString("activityName"),
                    imageUrl = item.getString("imageUrl"),
                    pageUrl = pageUrl,
                    read = item.getBoolean("read"),
                    dismissed = item.getBoolean("dismissed"),
                    endAt = item.optString("endAt"),
                )
            }
        },
        onResult = onResult,
    )

    /**
     * The returned Call can be cancelled to suppress the callback. If the URL doesn't parse, no
     * request is made and onResult is never called.
     */
    fun loadPoster(
        url: String,
        onResult: (Bitmap?) -> Unit,
    ): Call? {
        val imageUrl = url.toHttpUrlOrNull() ?: return null
        val startedAt = SystemClock.elapsedRealtime()
        return enqueue(
            client = posterClient,
            request = Request.Builder().url(imageUrl).build(),
            decode = { response ->
                val bitmap = runCatching {
                    // decodeStream returns null for data it cannot decode, and any thrown
                    // exception is also turned into null.
                    response.body?.byteStream()?.use(BitmapFactory::decodeStream)
                }.getOrNull()
                // A poster that took longer than the timeout is discarded
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                if (bitmap == null || elapsed >= POSTER_TIMEOUT_MS) null else bitmap
            },
            onResult = onResult,
        )
    }

    fun saveState(token: String, activityId: Long, read: Boolean, dismissed: Boolean) {
        // Only flags set to true go into the body, so read=true, dismissed=false for activity 7
        // sends {"activityId":7,"read":true}.
        if (!read && !dismissed) return
        val body = JSONObject().put("activityId", activityId)
            .apply {
                if (read) put("read", true)
                if (dismissed) put("dismissed", true)
            }
            .toString()
            .toRequestBody("application/json".toMediaType())
        saveState(
            accountRequest("save-activity-popup-user-state", token)
                .post(body)
                .build(),
            retry = true,
        )
    }

    /**
     * The public overload passes retry=true and retryState passes false, so each state save makes
     * at most two attempts.
     */
    private fun saveState(request: Request, retry: Boolean) {
        accountClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                retryState(request, retry)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Only 5xx and 408 are treated as transient. Any other non-2xx response, or a
                    // 2xx whose body lacks status "ok" or boolean read and dismissed, is logged
                    // and not retried.
                    if (it.code >= 500 || it.code == 408) {
                        retryState(request, retry)
                    } else if (!it.isSuccessful || runCatching {
                            val item = it.data().getJSONObject("data")
                            item.getBoolean("read")
                            item.getBoolean("dismissed")
                        }.isFailure
                    ) {
                        Log.w(TAG, "Activity popup state was rejected")
                    }
                }
            }
        })
    }

    private fun retryState(request: Request, canRetry: Boolean) {
        if (canRetry) handler.postDelayed({ saveState(request, false) }, 500) else {
            Log.w(TAG, "Unable to save activity popup state")
        }
    }

    private fun accountRequest(path: String, token: String) = Request.Builder()
        .url(AppConfig.currentTorvavikEndpoint.trimEnd('/') + "/api/" + path)
        .header("Authorization", "Bearer $token")
        .header("Cache-Control", "no-store")

    /**
     * The body can be read only once. Non-JSON or a missing status throws JSONException, and a
     * status other than "ok" throws IOException carrying msg.
     */
    private fun Response.data(): JSONObject {
        val data = JSONObject(body?.string().orEmpty())
        if (data.getString("status") != "ok") throw IOException(data.optString("msg"))
        return data
    }

    private fun <T> enqueue(
        client: OkHttpClient,
        request: Request,
        decode: (Response) -> T?,
        onResult: (T?) -> Unit,
    ): Call {
        val call = client.newCall(request)
        // isCanceled is checked when the posted runnable runs, so a cancel between the response
        // and delivery still drops the result.
        fun deliver(result: T?) {
            handler.post {
                if (!call.isCanceled()) onResult(result)
            }
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) = deliver(null)

            override fun onResponse(call: Call, response: Response) = deliver(
                response.use { if (it.isSuccessful) runCatching { decode(it) }.getOrNull() else null },
            )
        })
        return call
    }
}
