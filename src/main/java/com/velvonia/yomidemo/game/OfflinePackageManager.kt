package com.velvonia.yomidemo.game

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.velvonia.yomidemo.mgr.EnvironmentStorage
import com.velvonia.yomidemo.mgr.NetworkStateMonitor
import com.velvonia.yomidemo.mgr.ResourceDownloadPriority
import com.velvonia.yomidemo.mgr.ResourceHttpClientPool
import com.velvonia.yomidemo.mgr.ResourceRetryPolicy
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import okhttp3.Call
import okhttp3.Request

/**
 * Downloads each game's zip package and extracts it under the environment's "offline-packages"
 * folder, one package per game name and URL. A package is registered by the first status() call
 * and then downloads in the background: one at a time, and only while no media download runs,
 * unless a launch dialog has prioritized it. Listeners hear every status change on the main thread.
 */
object OfflinePackageManager {
    enum class Phase { IDLE, WAITING_FOR_NETWORK, RETRY_WAIT, DOWNLOADING, EXTRACTING, READY, FAILED }

    /** Status() is a package that has not started, or no package at all. */
    data class Status(
        val phase: Phase = Phase.IDLE,
        val percent: Int = 0,
        val message: String = "",
        val retryAtElapsedRealtime: Long = 0L,
    ) {
        val isReady: Boolean get() = phase == Phase.READY
    }

    private const val FOLDER = "offline-packages"
    private const val INDEX_FILE_NAME = "index.html"

    /**
     * The package folder, named by the hash of game name and URL, exists only once extraction has
     * finished, so a folder left from an earlier run counts as ready. The zip is downloaded to
     * .zip.part, renamed to .zip when complete, and extracted into .tmp first.
     */
    private class Package(val key: String, val url: String, root: File) {
        val dir = File(root, sha256(key))
        val partFile = File(root, "${dir.name}.zip.part")
        val zipFile = File(root, "${dir.name}.zip")
        val tempDir = File(root, "${dir.name}.tmp")
        var status = if (dir.isDirectory) Status(Phase.READY, 100) else Status()
        /** Bumped whenever the running attempt is given up, so its late results are ignored. */
        var token = 0
        var call: Call? = null
        var attempt = 0
        var lastProgressElapsedRealtime = 0L
        var stalled = false
        val running: Boolean get() = status.phase == Phase.DOWNLOADING || status.phase == Phase.EXTRACTING
    }

    private val lock = Any()
    private val packages = LinkedHashMap<String, Package>()
    private val listeners = HashMap<String, MutableSet<(Status) -> Unit>>()
    private val priorities = HashMap<String, Int>()
    private var paused = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool()
    // The read timeout backs up the stall watchdog, which measures the same timeout on elapsedRealtime.
    private val client = ResourceHttpClientPool.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(ResourceRetryPolicy.OFFLINE_STALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()
    private val networkListener: (Boolean) -> Unit = ::onNetworkChanged
    private val mediaListener: (ResourceDownloadPriority.State) -> Unit = { state ->
        if (!state.mediaActive) pump()
    }

    /** Registers the package on first call, and starts its download unless downloads are paused. */
    fun status(context: Context, gameName: String, url: String): Status {
        if (url.isBlank()) return Status()
        return synchronized(lock) { packageFor(context, gameName, url).status }
    }

    /** Gives the shallowest index.html of a ready package; its folder is the page's root. */
    fun readyIndexFile(context: Context, gameName: String, url: String): File? {
        if (!status(context, gameName, url).isReady) return null
        val dir = synchronized(lock) { packages[key(gameName, url)]?.dir } ?: return null
        return dir.walkTopDown()
            .filter { it.isFile && it.name == INDEX_FILE_NAME }
            .minByOrNull { it.path.count { char -> char == File.separatorChar } }
    }

    fun addListener(gameName: String, url: String, listener: (Status) -> Unit) {
        synchronized(lock) { listeners.getOrPut(key(gameName, url)) { LinkedHashSet() }.add(listener) }
    }

    fun removeListener(gameName: String, url: String, listener: (Status) -> Unit) {
        synchronized(lock) {
            val key = key(gameName, url)
            listeners[key]?.let { set -> if (set.remove(listener) && set.isEmpty()) listeners.remove(key) }
        }
    }

    /**
     * A prioritized package starts at once, beside a running background download and ahead of media
     * downloads, which yield to it until every prioritize has its releasePriority. A blank URL is
     * ignored.
     */
    fun prioritize(context: Context, gameName: String, url: String) {
        if (url.isBlank()) return
        val first = synchronized(lock) {
            val key = packageFor(context, gameName, url).key
            val count = (priorities[key] ?: 0) + 1
            priorities[key] = count
            count == 1
        }
        if (first) ResourceDownloadPriority.packagePriorityStarted()
        pump()
    }

    fun releasePriority(gameName: String, url: String) {
        val last = synchronized(lock) {
            val key = key(gameName, url)
            val count = priorities[key] ?: return
            if (count > 1) priorities[key] = count - 1 else priorities.remove(key)
            count == 1
        }
        if (last) ResourceDownloadPriority.packagePriorityFinished()
    }

    /** Starts a waiting or failed package again now, with the retry delays counted from the first. */
    fun retry(context: Context, gameName: String, url: String) {
        if (url.isBlank()) return
        synchronized(lock) {
            val pkg = packageFor(context, gameName, url)
            if (pkg.running || pkg.status.isReady) return
            pkg.attempt = 0
            pkg.token += 1
            setStatus(pkg, Status())
            pump()
        }
    }

    /** Stops running downloads, keeping their partial files; an extraction already running finishes. */
    fun pauseAll() {
        synchronized(lock) {
            paused = true
            interruptDownloads(Phase.IDLE)
        }
    }

    /** Continues paused downloads (from their partial files where the server accepts a range) and starts queued ones. */
    fun resumeAll() {
        synchronized(lock) { paused = false }
        pump()
    }

    /**
     * Stops everything, deletes the environment's packages and forgets them; listeners hear
     * Status(). Listeners and priorities stay, and the next status() registers a package again.
     */
    fun clearAll(context: Context) {
        synchronized(lock) {
            packages.values.forEach { pkg ->
                pkg.token += 1
                pkg.call?.cancel()
                setStatus(pkg, Status())
            }
            packages.clear()
            EnvironmentStorage.filesDir(context, FOLDER).deleteRecursively()
        }
    }

    private fun key(gameName: String, url: String): String = "$gameName\n$url"

    private fun packageFor(context: Context, gameName: String, url: String): Package {
        val key = key(gameName, url)
        packages[key]?.let { return it }
        val pkg = Package(key, url, EnvironmentStorage.filesDir(context, FOLDER))
        packages[key] = pkg
        pump()
        return pkg
    }

    /**
     * Starts what may run now. Offline, queued packages wait for the network; otherwise a
     * prioritized package always starts, and any other only when nothing is running and no media
     * download is active.
     */
    private fun pump() {
        synchronized(lock) {
            if (paused) return
            val online = NetworkStateMonitor.isNetworkAvailable()
            val queued = packages.values.filter { it.status.phase == Phase.IDLE || it.status.phase == Phase.WAITING_FOR_NETWORK }
            queued.forEach { pkg ->
                when {
                    !online -> setStatus(pkg, pkg.status.copy(phase = Phase.WAITING_FOR_NETWORK))
                    (priorities[pkg.key] ?: 0) > 0 -> start(pkg)
                    packages.values.none { it.running } && !ResourceDownloadPriority.isMediaDownloadActive() -> start(pkg)
                    else -> setStatus(pkg, pkg.status.copy(phase = Phase.IDLE))
                }
            }
        }
    }

    private fun start(pkg: Package) {
        val token = ++pkg.token
        pkg.stalled = false
        pkg.lastProgressElapsedRealtime = SystemClock.elapsedRealtime()
        setStatus(pkg, Status(Phase.DOWNLOADING))
        scheduleStallCheck(pkg, token, ResourceRetryPolicy.OFFLINE_STALL_TIMEOUT_MS)
        executor.execute {
            try {
                if (!pkg.zipFile.isFile) {
                    download(pkg, token)
                    if (!pkg.partFile.renameTo(pkg.zipFile)) throw IOException("Cannot keep downloaded package")
                }
                extract(pkg, token)
            } catch (error: Exception) {
                fail(pkg, token, error)
            }
        }
    }

    private fun download(pkg: Package, token: Int) {
        pkg.partFile.parentFile?.mkdirs()
        val offset = pkg.partFile.length()
        val request = Request.Builder().url(pkg.url).get()
            .apply { if (offset > 0L) header("Range", "bytes=$offset-") }
            .build()
        val call = client.newCall(request)
        synchronized(lock) {
            if (pkg.token != token) throw CancellationException()
            // The stall watchdog may have fired before there was a call to cancel.
            if (pkg.stalled) throw IOException("Download stalled")
            pkg.call = call
        }
        call.execute().use { response ->
            if (!response.isSuccessful) {
                pkg.partFile.delete()
                throw HttpStatusException(response.code)
            }
            val body = response.body ?: throw IOException("Empty response body")
            // 206 continues the partial file; a full answer replaces it.
            val append = response.code == 206
            var done = if (append) offset else 0L
            val total = body.contentLength().let { length -> if (length < 0L) -1L else length + done }
            FileOutputStream(pkg.partFile, append).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        progress(pkg, token, Phase.DOWNLOADING, if (total > 0L) (done * 100 / total).toInt() else 0)
                    }
                }
            }
        }
    }

    private fun extract(pkg: Package, token: Int) {
        progress(pkg, token, Phase.EXTRACTING, 0)
        pkg.tempDir.deleteRecursively()
        pkg.tempDir.mkdirs()
        val tempDir = pkg.tempDir.canonicalFile
        ZipFile(pkg.zipFile).use { zip ->
            val entries = zip.entries().toList()
            entries.forEachIndexed { index, entry ->
                val target = File(tempDir, entry.name).canonicalFile
                // An entry that would land outside the package folder, such as "../x", refuses the package.
                if (target != tempDir && !target.path.startsWith(tempDir.path + File.separator)) {
                    throw IllegalStateException("Unsafe zip entry: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
                progress(pkg, token, Phase.EXTRACTING, (index + 1) * 100 / entries.size)
            }
        }
        if (tempDir.walkTopDown().none { it.isFile && it.name == INDEX_FILE_NAME }) {
            throw IllegalStateException("$INDEX_FILE_NAME not found in package")
        }
        synchronized(lock) {
            if (pkg.token != token) return
            pkg.dir.deleteRecursively()
            if (!tempDir.renameTo(pkg.dir)) throw IOException("Cannot move extracted package")
            pkg.zipFile.delete()
            pkg.call = null
            pkg.attempt = 0
            setStatus(pkg, Status(Phase.READY, 100))
            pump()
        }
    }

    /** Records progress of the current attempt; a stale attempt stops here. */
    private fun progress(pkg: Package, token: Int, phase: Phase, percent: Int) {
        synchronized(lock) {
            if (pkg.token != token) throw CancellationException()
            pkg.lastProgressElapsedRealtime = SystemClock.elapsedRealtime()
            setStatus(pkg, Status(phase, percent.coerceIn(0, 100)))
        }
    }

    /**
     * Network errors, stalls and retryable HTTP statuses wait for the next policy delay, then
     * FAILED once the delays run out; other errors fail at once. Offline, the package waits for
     * the network instead and the attempt is not counted. A failed extraction drops the zip, so
     * the next attempt downloads it again.
     */
    private fun fail(pkg: Package, token: Int, error: Exception) {
        synchronized(lock) {
            if (pkg.token != token) return
            pkg.call = null
            if (pkg.status.phase == Phase.EXTRACTING) {
                pkg.zipFile.delete()
                pkg.tempDir.deleteRecursively()
            }
            val retryable = error is IOException ||
                (error is HttpStatusException && ResourceRetryPolicy.isRetryableHttpStatus(error.code))
            val message = if (pkg.stalled) "Download stalled" else error.message ?: error.javaClass.simpleName
            val delayMs = if (retryable) ResourceRetryPolicy.offlineDelayMs(pkg.attempt) else null
            when {
                retryable && !NetworkStateMonitor.isNetworkAvailable() ->
                    setStatus(pkg, Status(Phase.WAITING_FOR_NETWORK, message = message))
                delayMs == null -> setStatus(pkg, Status(Phase.FAILED, message = message))
                else -> {
                    pkg.attempt += 1
                    val retryAt = SystemClock.elapsedRealtime() + delayMs
                    setStatus(pkg, Status(Phase.RETRY_WAIT, message = message, retryAtElapsedRealtime = retryAt))
                    mainHandler.postDelayed({
                        synchronized(lock) {
                            if (pkg.token == token && pkg.status.phase == Phase.RETRY_WAIT) setStatus(pkg, Status())
                        }
                        pump()
                    }, delayMs)
                }
            }
            pump()
        }
    }

    /** Cancels the download once nothing arrived for the stall timeout; the attempt then fails as retryable. */
    private fun scheduleStallCheck(pkg: Package, token: Int, delayMs: Long) {
        mainHandler.postDelayed({
            synchronized(lock) {
                if (pkg.token != token || pkg.status.phase != Phase.DOWNLOADING) return@postDelayed
                val remainingMs = ResourceRetryPolicy.offlineStallRemainingMs(
                    pkg.lastProgressElapsedRealtime,
                    SystemClock.elapsedRealtime(),
                )
                if (remainingMs > 0L) {
                    scheduleStallCheck(pkg, token, remainingMs)
                } else {
                    pkg.stalled = true
                    pkg.call?.cancel()
                }
            }
        }, delayMs)
    }

    private fun onNetworkChanged(available: Boolean) {
        synchronized(lock) {
            if (!available) interruptDownloads(Phase.WAITING_FOR_NETWORK)
        }
        pump()
    }

    /** Gives up running downloads, keeping their partial files, and moves them to the given phase. */
    private fun interruptDownloads(phase: Phase) {
        packages.values.filter { it.status.phase == Phase.DOWNLOADING }.forEach { pkg ->
            pkg.token += 1
            pkg.call?.cancel()
            pkg.call = null
            setStatus(pkg, pkg.status.copy(phase = phase))
        }
    }

    /** Listeners registered when the post runs hear the change on the main thread. */
    private fun setStatus(pkg: Package, next: Status) {
        if (pkg.status == next) return
        pkg.status = next
        mainHandler.post {
            synchronized(lock) { listeners[pkg.key]?.toList() }.orEmpty().forEach { it(next) }
        }
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private class HttpStatusException(val code: Int) : Exception("HTTP $code")

    init {
        NetworkStateMonitor.addListener(networkListener)
        ResourceDownloadPriority.addListener(mediaListener)
    }
}
