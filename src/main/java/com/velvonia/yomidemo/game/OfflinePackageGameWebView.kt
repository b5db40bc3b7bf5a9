/*
 * Opens a game from a downloaded zip package. A background executor finds the package's index file
 * and gets auth redirect data, either the prefetched result or a fresh request that does not
 * follow redirects. The main handler then registers the package root with the host and loads the
 * index page with that data. If no data comes back or any step throws, an http auth URL is loaded
 * remotely in the same WebView; otherwise an error is shown.
 */
package com.velvonia.yomidemo.game

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

class OfflinePackageGameWebView(
    private val context: Context,
    private val host: GameWebViewHost,
    private val gameName: String,
    private val packageUrl: String,
    private val authGameUrl: String,
    private val preFetchedAuthResult: AuthRedirectResult? = null
) : GameWebViewLoader {
    override fun open() {
        // The WebView is created and attached before the background work starts, so the success
        // path and both fallbacks load into it.
        val webView = host.createConfiguredWebView()
        host.attachWebView(webView)
        host.showLoading("Preparing zip game package...")

        host.ioExecutor().execute {
            try {
                val indexFile = preparePackage()
                postLoading("Authenticating game...")
                // A non-null preFetchedAuthResult skips the network round trip entirely.
                val redirect = preFetchedAuthResult ?: fetchRedirectData(authGameUrl)

                if (redirect == null) {
                    host.mainHandler().post {
                        if (authGameUrl.startsWith("http")) {
                            host.onOfflineFallbackToRemote()
                            host.showLoading("Loading remote game...")
                            webView.loadUrl(authGameUrl)
                        } else {
                            host.showError("Zip failed: game auth redirect is empty; game URL is empty")
                        }
                    }
                    return@execute
                }

                host.mainHandler().post {
                    host.showLoading("Loading zip game...")
                    // Uses the index file itself as the root if it has no parent directory.
                    val packageRoot = indexFile.parentFile ?: indexFile
                    val baseUrl = host.registerOfflinePackageRoot(
                        root = packageRoot,
                        debugInfo = OfflinePackageDebugInfo(
                            gameName = gameName,
                            packageUrl = packageUrl,
                            indexFile = indexFile,
                            authRequestUrl = authGameUrl,
                            redirectUrl = redirect.redirectUrl,
                            data = redirect.data
                        )
                    )
                    // For a returned base URL B and index.html, this gives B/index.html, which
                    // then becomes B/index.html?data=abc with the value encoded by Uri.Builder.
                    val launchUrl = "$baseUrl/${indexFile.name}"
                    val urlWithData = Uri.parse(launchUrl)
                        .buildUpon()
                        .appendQueryParameter("data", redirect.data)
                        .build()
                        .toString()
                    webView.loadUrl(urlWithData)
                }
            } catch (error: Exception) {
                host.mainHandler().post {
                    if (authGameUrl.startsWith("http")) {
                        host.onOfflineFallbackToRemote()
                        host.showLoading("Loading remote game...")
                        webView.loadUrl(authGameUrl)
                    } else {
                        host.showError("Zip failed: ${error.message ?: "unknown error"}; game URL is empty")
                    }
                }
            }
        }
    }

    private fun preparePackage(): File {
        // A null from readyIndexFile becomes an exception, which the catch in open turns into the
        // remote fallback or an error.
        return OfflinePackageManager.readyIndexFile(context, gameName, packageUrl)
            ?: throw IllegalStateException("offline package is not ready")
    }

    private fun postLoading(message: String) {
        host.mainHandler().post {
            host.showLoading(message)
        }
    }

    companion object {
        // Redirects are not followed so the Location header can be inspected.
        private val authClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        /**
         * Returns a result only when the URL starts with "http", the response has a Location
         * header and the resolved target has a non-blank data query parameter. Every other
         * outcome, including timeouts and I/O errors, yields null.
         */
        fun fetchRedirectData(authGameUrl: String): AuthRedirectResult? {
            if (!authGameUrl.startsWith("http")) {
                return null
            }

            val request = Request.Builder()
                .url(authGameUrl)
                .get()
                .build()

            return try {
                authClient.newCall(request).execute().use { response ->
                    val location = response.header("Location") ?: return null
                    val resolved = response.request.url.resolve(location)?.toString() ?: location
                    val data = Uri.parse(resolved).getQueryParameter("data")
                    if (data.isNullOrBlank()) null else AuthRedirectResult(data, resolved)
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
