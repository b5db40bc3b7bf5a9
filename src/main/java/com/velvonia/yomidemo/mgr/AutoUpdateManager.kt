/*
 * Checks a remote version manifest, downloads a newer APK into the app cache and guides the user
 * to install it through a non-cancelable dialog. checkOnStartup and retryDownload do the network
 * and disk work on the executor, and every dialog change goes through postToMain, which drops the
 * action once the manager is destroyed or the activity is finishing. The one in-flight OkHttp call
 * is kept under callLock so destroy can cancel it from the main thread. A finished APK and a
 * marker file holding its versionCode stay in the cache, so a later startup can skip the download
 * when the marker matches. pendingInstallFile and pendingRemoteVersion let resumePendingInstall
 * bring back the install step.
 */
package com.velvonia.yomidemo.mgr

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.velvonia.yomidemo.BuildConfig
import com.velvonia.yomidemo.ui.Ui
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Uses the activity for UI and cache paths, the executor for blocking network and file work, the
 * handler to get back onto the main thread, and the toast callback for short messages outside the
 * dialog.
 */
class AutoUpdateManager(
    private val activity: Activity,
    private val executor: ExecutorService,
    private val mainHandler: Handler,
    private val toast: (String) -> Unit
) {
    companion object {
        /**
         * Both remote URLs are built from BASE_URL. APK_NAME is the local file name, and the
         * temporary ".download" name is derived from it.
         */
        private const val BASE_URL = "https://updates.example/demo_apk/"
        private const val VERSION_URL = BASE_URL + "version.json"
        private const val APK_URL = BASE_URL + "YomiDemo.apk"
        private const val APK_NAME = "YomiDemo.apk"
        /**
         * Passed to the installer intent so the file is treated as a package archive.
         */
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }

    /**
     * Only versionCode is compared with BuildConfig.VERSION_CODE and the marker file; versionName
     * is only shown to the user.
     */
    private data class RemoteVersion(
        val versionName: String,
        val versionCode: Long
    )

    /**
     * callTimeout covers the whole call, including reading the body, so an APK that takes longer
     * than 60 s fails and is reported as a download failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Stops a second check or download from starting while one runs. It is set on the calling
     * thread and cleared in the worker's finally block.
     */
    @Volatile
    private var checking = false
    @Volatile
    private var destroyed = false
    /**
     * Written on worker threads and read on the main thread by resumePendingInstall.
     */
    @Volatile
    private var pendingInstallFile: File? = null
    @Volatile
    private var pendingRemoteVersion: RemoteVersion? = null
    /**
     * The dialog and its views are touched only on the main thread. showUpdateDialog replaces
     * them, destroy clears them, and the show* methods use ?. so they do nothing once these are
     * null.
     */
    private var updateDialog: AlertDialog? = null
    private var dialogMessage: TextView? = null
    private var dialogProgress: ProgressBar? = null
    private var dialogProgressText: TextView? = null
    private var dialogAction: Button? = null

    /**
     * Guarded by callLock; holds at most one call, the one currently executing.
     */
    private var activeCall: Call? = null
    private val callLock = Any()

    fun isUpdateDialogShowing(): Boolean {
        return updateDialog?.isShowing == true
    }

    /**
     * destroyed is set before the call is cancelled, so a call registered later sees the flag in
     * trackCall and cancels itself. Cancelling makes the blocked execute or read throw, and the
     * worker's posted error handling is then dropped by canUseActivity.
     */
    fun destroy() {
        destroyed = true
        synchronized(callLock) {
            activeCall?.cancel()
            activeCall = null
        }
        updateDialog?.dismiss()
        updateDialog = null
        dialogMessage = null
        dialogProgress = null
        dialogProgressText = null
        dialogAction = null
    }

    private fun canUseActivity(): Boolean {
        return !destroyed && !activity.isFinishing && !activity.isDestroyed
    }

    /**
     * The check runs when the runnable executes, not when it is posted, so work queued just before
     * destroy is still skipped.
     */
    private fun postToMain(action: () -> Unit) {
        mainHandler.post {
            if (canUseActivity()) {
                action()
            }
        }
    }

    /**
     * The destroyed check and the store share callLock with destroy. Without the lock, destroy
     * could run between the check and the store and leave a call that is never cancelled.
     */
    @Throws(IOException::class)
    private fun trackCall(call: Call) {
        synchronized(callLock) {
            if (destroyed) {
                call.cancel()
                throw IOException("Update manager destroyed")
            }
            activeCall = call
        }
    }

    /**
     * Clears the field only if it still holds this call, so a newer tracked call is not lost.
     */
    private fun clearTrackedCall(call: Call) {
        synchronized(callLock) {
            if (activeCall == call) {
                activeCall = null
            }
        }
    }

    /**
     * onFinished is posted from finally whether the app is up to date, the check failed or the
     * download finished. For example, a remote code of 12 against a local 11 first downloads,
     * while 11 against 11 only runs onFinished. As with all postToMain work, it is skipped if the
     * activity is unusable.
     */
    fun checkOnStartup(onFinished: () -> Unit) {
        if (destroyed || checking) return
        checking = true

        executor.execute {
            try {
                val remote = fetchRemoteVersion()
                // Only a strictly higher remote code counts as an update.
                if (remote.versionCode > BuildConfig.VERSION_CODE) {
                    // Set before any download, so the catch block shows a Retry dialog for this
                    // version instead of a toast.
                    pendingRemoteVersion = remote
                    val existingApk = downloadedApkFile()
                    // A cached file is reused only when it is non-empty and the marker names the
                    // same code. A marker of 12 against a remote 13 leads to a fresh download.
                    val hasDownloadedVersion = existingApk.exists() &&
                        existingApk.length() > 0 &&
                        downloadedVersionCode() == remote.versionCode

                    if (hasDownloadedVersion) {
                        pendingInstallFile = existingApk
                        postToMain {
                            showUpdateDialog(remote)
                            showInstallReady(remote, existingApk)
                        }
                    } else {
                        postToMain {
                            showUpdateDialog(remote)
                            showDownloading(remote)
                        }
                        // Runs on this worker thread. Its progress posts are queued after the
                        // dialog-showing post above, so the Handler runs them in that order.
                        val apkFile = downloadApk(remote)
                        pendingInstallFile = apkFile
                        postToMain {
                            showInstallReady(remote, apkFile)
                        }
                    }
                }
            } catch (e: Exception) {
                // A non-null pendingRemoteVersion means a newer version was found, in this run or
                // an earlier one, so the failure goes into the dialog with Retry. Otherwise only a
                // toast is shown.
                postToMain {
                    val remote = pendingRemoteVersion
                    if (remote != null) {
                        showDownloadFailed(remote, e.message ?: "unknown error")
                    } else {
                        toast("Update check failed: ${e.message ?: "unknown error"}")
                    }
                }
            } finally {
                checking = false
                postToMain {
                    onFinished()
                }
            }
        }
    }

    /**
     * Must run on the main thread because it touches the dialog. It returns quietly if the file,
     * the version or the activity is not available, for example when the cache file was removed.
     */
    fun resumePendingInstall() {
        if (!canUseActivity()) return
        val file = pendingInstallFile ?: return
        if (!file.exists()) return
        val remote = pendingRemoteVersion ?: return

        showUpdateDialog(remote)
        showInstallReady(remote, file)
    }

    /**
     * Runs on the main thread from the Retry button. When NetworkStateMonitor reports no network,
     * it only rewrites the failure text and starts nothing. Unlike the startup path, it never
     * calls onFinished.
     */
    private fun retryDownload(remote: RemoteVersion) {
        if (destroyed || checking) return
        if (!NetworkStateMonitor.isNetworkAvailable()) {
            showDownloadFailed(remote, "Network unavailable")
            return
        }

        checking = true
        postToMain {
            showUpdateDialog(remote)
            showDownloading(remote)
        }
        executor.execute {
            try {
                val apkFile = downloadApk(remote)
                pendingInstallFile = apkFile
                postToMain { showInstallReady(remote, apkFile) }
            } catch (e: Exception) {
                postToMain { showDownloadFailed(remote, e.message ?: "unknown error") }
            } finally {
                checking = false
            }
        }
    }

    /**
     * Expects a JSON object with a positive versionCode. A missing, zero or negative code throws
     * IllegalStateException, and a non-JSON body makes JSONObject throw. A missing versionName
     * falls back to the code's text, so {"versionCode":13} gives RemoteVersion("13", 13).
     */
    @Throws(IOException::class)
    private fun fetchRemoteVersion(): RemoteVersion {
        val request = Request.Builder()
            .url(VERSION_URL)
            .get()
            .build()

        val call = client.newCall(request)
        try {
            // trackCall sits inside try so the finally block runs even when it throws.
            // clearTrackedCall then changes nothing because the call was never stored.
            trackCall(call)
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP ${response.code}")
                }

                val body = response.body?.string().orEmpty()
                val json = JSONObject(body)
                val versionCode = json.optLong("versionCode", -1)
                if (versionCode <= 0) {
                    throw IllegalStateException("versionCode missing")
                }

                val versionName = json.optString("versionName", versionCode.toString())
                return RemoteVersion(versionName, versionCode)
            }
        } finally {
            clearTrackedCall(call)
        }
    }

    /**
     * Streams into a temporary file and moves it into place only after the stream ends. The marker
     * is written after the move, so it only ever names a complete file.
     */
    @Throws(IOException::class)
    private fun downloadApk(remote: RemoteVersion): File {
        val updateDir = updateDir()

        val tempFile = File(updateDir, APK_NAME + ".download")
        val targetFile = downloadedApkFile()
        // Removes a partial file left by an earlier interrupted attempt.
        tempFile.delete()

        val request = Request.Builder()
            .url(APK_URL)
            .get()
            .build()

        val call = client.newCall(request)
        try {
            trackCall(call)
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("APK HTTP ${response.code}")
                }

                val body = response.body ?: throw IllegalStateException("APK body empty")
                FileOutputStream(tempFile).use { output ->
                    body.byteStream().use { input ->
                        val totalBytes = body.contentLength()
                        var downloadedBytes = 0L
                        var lastProgress = -1
                        reportDownloadProgress(0, totalBytes)
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloadedBytes += read.toLong()
                            if (totalBytes > 0) {
                                // For example, 2,500,000 of 10,000,000 bytes gives 25. A post is
                                // made only when the whole percent changes, which limits
                                // main-thread traffic to about a hundred updates.
                                val progress = ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    reportDownloadProgress(progress, totalBytes)
                                }
                            }
                        }
                        reportDownloadProgress(100, totalBytes)
                    }
                }
            }
        } finally {
            clearTrackedCall(call)
        }

        // Rejects a successful response that wrote no bytes before it can replace a good file.
        if (tempFile.length() <= 0) {
            throw IllegalStateException("APK download empty")
        }

        // File.renameTo's handling of an existing destination depends on the platform, so the old
        // file is removed first.
        targetFile.delete()
        if (!tempFile.renameTo(targetFile)) {
            throw IllegalStateException("APK save failed")
        }
        versionMarkerFile().writeText(remote.versionCode.toString())
        return targetFile
    }

    /**
     * From Android 8, installing needs this app's own unknown-sources permission. Without it, the
     * dialog text changes and that settings page opens. The Install button keeps its listener, so
     * tapping it again after returning repeats this check.
     */
    private fun installOrRequestPermission(apkFile: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingInstallFile = apkFile
            showInstallPermissionMessage()
            val permissionIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            runCatching {
                activity.startActivity(permissionIntent)
            }.onFailure {
                toast("Cannot open install permission settings")
            }
            return
        }

        openInstaller(apkFile)
    }

    /**
     * getUriForFile throws IllegalArgumentException when no provider with this authority covers
     * the cache path.
     */
    private fun openInstaller(apkFile: File) {
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            // The read grant lets the installer open the content URI. NEW_TASK starts it in its
            // own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching {
            activity.startActivity(installIntent)
        }.onFailure {
            toast("Cannot open APK installer")
        }
    }

    /**
     * A dialog that is already showing is reused, and only its window settings are reapplied.
     * Otherwise a new view tree is built and the message, progress, progress text and button views
     * are stored for the show* methods to change.
     */
    private fun showUpdateDialog(remote: RemoteVersion) {
        if (!canUseActivity()) return

        val existing = updateDialog
        if (existing != null && existing.isShowing) {
            keepFullscreen(existing)
            applyCenterPosition(existing)
            return
        }

        val dialog = AlertDialog.Builder(activity).create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val root = Ui.vertical(activity).apply {
            background = roundedStroke(0xFF171729.toInt(), Ui.dp(activity, 8).toFloat(), 0xFF33324A.toInt(), Ui.dp(activity, 1))
        }

        val titleBar = Ui.text(activity, "App Update", 15, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER
            setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 10))
        }
        root.addView(titleBar, Ui.matchWidth(Ui.dp(activity, 44)))

        val divider = View(activity).apply {
            setBackgroundColor(0xFF2B2B40.toInt())
        }
        root.addView(divider, Ui.matchWidth(Ui.dp(activity, 1)))

        val content = Ui.vertical(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(activity, 22), Ui.dp(activity, 18), Ui.dp(activity, 22), Ui.dp(activity, 18))
        }

        val currentText = Ui.text(activity, "Current version: 1.2.9", 13, 0xFFA9A5C7.toInt(), true).apply {
            gravity = Gravity.CENTER
        }
        content.addView(currentText, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        content.addView(Ui.space(activity, 6))

        val newText = Ui.text(activity, "New version: ${remote.versionName}", 15, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER
        }
        content.addView(newText, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        content.addView(Ui.space(activity, 10))

        val message = Ui.text(activity, "", 13, 0xFFDDE8FF.toInt(), false).apply {
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.08f)
        }
        dialogMessage = message
        content.addView(message, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        content.addView(Ui.space(activity, 16))

        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            this.progress = 0
            isIndeterminate = false
        }
        dialogProgress = progress
        content.addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 8)))

        content.addView(Ui.space(activity, 7))

        val progressText = Ui.text(activity, "0%", 12, 0xFF8DF2D1.toInt(), true).apply {
            gravity = Gravity.CENTER
        }
        dialogProgressText = progressText
        content.addView(progressText, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        content.addView(Ui.space(activity, 14))

        val action = Button(activity).apply {
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            setTextColor(0xFFFFFFFF.toInt())
            background = Ui.bg(0xFFFF7A12.toInt(), Ui.dp(activity, 7))
        }
        dialogAction = action
        content.addView(action, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 38)))

        root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        dialog.setView(root)

        // The window starts non-focusable. keepFullscreen clears the flag after it has set the
        // immersive flags on the decor view, so the dialog becomes focusable only then.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.setOnShowListener {
            keepFullscreen(dialog)
            // Width is 86% of the screen, so a 1080 px wide display gives 928 px.
            dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.86f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            applyCenterPosition(dialog)
        }
        // Window settings are applied both here and in the show listener, in case the window
        // attributes change while the dialog is being shown.
        dialog.show()
        updateDialog = dialog
        keepFullscreen(dialog)
        applyCenterPosition(dialog)
    }

    /**
     * setDownloadProgress(0, 0) shows an indeterminate bar labelled "Downloading..." until the
     * first real report. The button is hidden and its listener removed, so nothing can be tapped
     * during the download.
     */
    private fun showDownloading(remote: RemoteVersion) {
        dialogMessage?.text = "Downloading update package..."
        setDownloadProgress(0, 0)
        dialogAction?.apply {
            visibility = View.GONE
            setOnClickListener(null)
        }
        updateDialog?.let {
            keepFullscreen(it)
            applyCenterPosition(it)
        }
    }

    /**
     * The button's listener captures apkFile, so a later tap installs this exact file.
     */
    private fun showInstallReady(remote: RemoteVersion, apkFile: File) {
        dialogMessage?.text =
            "Download complete.\nTap Install to update to ${remote.versionName}."
        dialogProgress?.visibility = View.GONE
        dialogProgressText?.visibility = View.GONE
        dialogAction?.apply {
            visibility = View.VISIBLE
            text = "Install"
            setOnClickListener {
                installOrRequestPermission(apkFile)
            }
        }
        updateDialog?.let {
            keepFullscreen(it)
            applyCenterPosition(it)
        }
    }

    /**
     * Leaves the button's text and listener as showInstallReady set them, so the same Install
     * button is used again after permission is granted.
     */
    private fun showInstallPermissionMessage() {
        dialogMessage?.text = "Please allow this app to install updates.\nAfter permission is enabled, return here and tap Install."
        dialogProgress?.visibility = View.GONE
        dialogProgressText?.visibility = View.GONE
        dialogAction?.visibility = View.VISIBLE
        toast("Please allow this app to install updates")
    }

    /**
     * The Retry listener captures remote so the retry downloads the same version.
     */
    private fun showDownloadFailed(remote: RemoteVersion, reason: String) {
        dialogMessage?.text = "Download failed: $reason"
        dialogProgress?.visibility = View.GONE
        dialogProgressText?.visibility = View.GONE
        dialogAction?.apply {
            visibility = View.VISIBLE
            text = "Retry"
            setOnClickListener {
                retryDownload(remote)
            }
        }
        updateDialog?.let {
            keepFullscreen(it)
            applyCenterPosition(it)
        }
    }

    /**
     * Called from the worker thread; views are changed only inside the posted action.
     */
    private fun reportDownloadProgress(progress: Int, totalBytes: Long) {
        postToMain {
            setDownloadProgress(progress, totalBytes)
        }
    }

    /**
     * A totalBytes of 0 or less gives an indeterminate bar and the text "Downloading...".
     * Otherwise the clamped percent is shown, so 42 shows "42%".
     */
    private fun setDownloadProgress(progress: Int, totalBytes: Long) {
        dialogProgress?.apply {
            visibility = View.VISIBLE
            isIndeterminate = totalBytes <= 0
            this.progress = progress.coerceIn(0, 100)
        }
        dialogProgressText?.apply {
            visibility = View.VISIBLE
            text = if (totalBytes > 0) "${progress.coerceIn(0, 100)}%" else "Downloading..."
        }
    }

    /**
     * Every call runs mkdirs and ignores its result, so paths built from this can still fail later
     * when files are written.
     */
    private fun updateDir(): File {
        return File(activity.cacheDir, "auto_update").apply {
            mkdirs()
        }
    }

    private fun downloadedApkFile(): File {
        return File(updateDir(), APK_NAME)
    }

    private fun versionMarkerFile(): File {
        return File(updateDir(), "versionCode.txt")
    }

    /**
     * Any failure, such as a missing file or non-numeric text, gives -1. That can never match a
     * remote code, because fetchRemoteVersion rejects codes of 0 or less.
     */
    private fun downloadedVersionCode(): Long {
        return runCatching {
            versionMarkerFile().readText().trim().toLong()
        }.getOrDefault(-1L)
    }

    /**
     * The transparent background lets the rounded root drawable show its corners. The sticky
     * immersive flags hide the status and navigation bars while the dialog is up.
     */
    private fun keepFullscreen(dialog: AlertDialog) {
        val window = dialog.window ?: return
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * Centers the window now and again after the decor view's queued work runs, so a layout pass
     * after this call does not leave the window in a different position.
     */
    private fun applyCenterPosition(dialog: AlertDialog) {
        val window = dialog.window ?: return
        centerWindow(window)
        window.decorView.post {
            centerWindow(window)
        }
    }

    private fun centerWindow(window: Window) {
        val params = window.attributes
        params.gravity = Gravity.CENTER
        params.y = 0
        window.attributes = params
    }

    /**
     * Builds a filled background with rounded corners and an outline; the dialog root uses it.
     */
    private fun roundedStroke(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
        }
    }
}
