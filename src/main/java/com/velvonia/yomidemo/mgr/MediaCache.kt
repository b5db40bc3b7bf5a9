/*
 * Loads images and videos by URL, keeping decoded bitmaps in a memory LRU and a weakly held
 * "latest bitmap per URL" map, and keeping downloaded bytes as cache files named by the SHA-256 of
 * the URL. A bitmap load checks memory first, then decodes the disk file on a local pool, and only
 * on a disk miss queues a network attempt. That attempt goes through retry, network-loss and
 * package-priority handling before it downloads and decodes. Every queued step checks the cache
 * generation and the request's version counter, so bumping either one makes earlier work drop out
 * silently. Concurrent downloads of the same cache file share one in-flight state, and later
 * callers wait for the first.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

object MediaCache {
    /**
     * Target 0x0 means decodeSampledBitmap decodes the file at full size.
     */
    fun loadBitmap(context: Context, url: String?, onBitmap: (Bitmap) -> Unit) =
        loadBitmap(context, url, 0, 0, RequestPriority.VISIBLE, onBitmap)

    /**
     * onBitmap may run more than once: first with a weakly held bitmap of another size for the
     * same URL, then with the exact-size one. It runs on the caller's thread for a memory hit and
     * on executor threads otherwise.
     */
    fun loadBitmap(
        context: Context,
        url: String?,
        targetWidth: Int,
        targetHeight: Int,
        priority: RequestPriority = RequestPriority.VISIBLE,
        onBitmap: (Bitmap) -> Unit,
    ): RequestHandle {
        // A null or blank URL never calls onBitmap.
        if (url.isNullOrBlank()) return NO_OP_HANDLE
        // The request keeps only the application context, not the context passed in.
        val appContext = context.applicationContext
        val cacheFile = cacheFile(appContext, url, "game_images", "img")
        // The memory key includes the size, so one URL at 100x100 and at 0x0 are separate LRU
        // entries; latestKey leaves the size out.
        val memoryKey = bitmapKey(appContext, url, targetWidth, targetHeight)
        val latestKey = bitmapUrlKey(appContext, url)
        // On a memory hit nothing is queued, so the returned handle does nothing.
        bitmapCache.get(memoryKey)?.takeIf { !it.isRecycled }?.let { bitmap ->
            onBitmap(bitmap)
            return NO_OP_HANDLE
        }
        // The generation captured here makes this request stale once clearAll bumps the counter.
        val request = BitmapRequest(
            id = requestIds.incrementAndGet(),
            context = appContext,
            url = url,
            cacheFile = cacheFile,
            memoryKey = memoryKey,
            latestKey = latestKey,
            targetWidth = targetWidth,
            targetHeight = targetHeight,
            priority = priority,
            onBitmap = onBitmap,
            generation = cacheGeneration.get(),
        )
        // A placeholder from any earlier size of this URL is delivered at once if it is still
        // alive.
        latestBitmaps[latestKey]?.get()?.takeIf { !it.isRecycled }?.let { latest ->
            if (isRequestCurrent(request)) onBitmap(latest)
        }
        localImageExecutor.execute {
            if (!isRequestCurrent(request)) return@execute
            // Another request may have filled memory while this task waited in the pool.
            bitmapCache.get(memoryKey)?.takeIf { !it.isRecycled }?.let { bitmap ->
                if (isRequestCurrent(request)) onBitmap(bitmap)
                return@execute
            }
            val localBitmap = loadCachedBitmap(cacheFile, targetWidth, targetHeight)
            if (localBitmap != null) {
                // rememberBitmap returns false for a stale request, and then there is no callback
                // and no refresh.
                if (rememberBitmap(request, localBitmap)) {
                    if (isRequestCurrent(request)) onBitmap(localBitmap)
                    // After a disk hit, a PREFETCH copy downloads the URL again to refresh the
                    // file, without decoding or calling back.
                    enqueueRefreshOnly(request)
                }
                return@execute
            }
            if (!isRequestCurrent(request)) return@execute
            // Only disk misses are registered, so the network and package listeners can find and
            // requeue them.
            requests[request.id] = request
            queueAttempt(request, attempt = 0, delayMs = 0L)
        }
        // Cancelling after the request has finished only marks it cancelled and bumps its version.
        return RequestHandle { cancelRequest(request) }
    }

    /**
     * Returns the cached file URI when a non-empty file exists, else the remote URL itself. A
     * background refresh is started unless package priority is active, and onRemoteCached runs on
     * a video pool thread once the file is stored. Video loads are never registered in requests.
     */
    fun playableVideoUri(
        context: Context,
        url: String?,
        refreshRemote: Boolean = true,
        onRemoteCached: ((Uri) -> Unit)? = null,
    ): Uri? {
        if (url.isNullOrBlank()) return null
        val cacheFile = cacheFile(context, url, "game_videos", "mp4")
        if (refreshRemote && !ResourceDownloadPriority.isPackagePriorityActive()) {
            // If clearAll runs before the download finishes, the generation no longer matches and
            // downloadRemote discards the file.
            val generation = cacheGeneration.get()
            videoExecutor.execute {
                val result = refreshRemote(
                    client = videoClient,
                    url = url,
                    cacheFile = cacheFile,
                    priority = RequestPriority.VISIBLE,
                    trackImageCall = false,
                    trackVideoCall = true,
                    generation = generation,
                )
                result.file?.let { file -> onRemoteCached?.invoke(Uri.fromFile(file)) }
            }
        }
        // A zero-length file counts as missing.
        return if (cacheFile.exists() && cacheFile.length() > 0L) Uri.fromFile(cacheFile) else Uri.parse(url)
    }

    fun clearAll(context: Context) {
        // While this flag is set, isRequestCurrent is false for every request, and downloadRemote
        // refuses to start or publish.
        cacheClearing.set(true)
        try {
            // The generation bump keeps earlier requests and downloads stale even after the flag
            // is reset.
            cacheGeneration.incrementAndGet()
            requests.values.forEach { cancelRequest(it) }
            activeImageCalls.forEach(Call::cancel)
            activeVideoCalls.forEach(Call::cancel)
            // The same lock guards downloadRemote's rename and rememberBitmap, so nothing is
            // published halfway through the clear.
            synchronized(cacheMutationLock) {
                bitmapCache.evictAll()
                latestBitmaps.clear()
                listOf(
                    EnvironmentStorage.cacheDir(context, "game_images"),
                    EnvironmentStorage.cacheDir(context, "game_videos"),
                ).forEach { directory ->
                    if (directory.exists()) directory.deleteRecursively()
                }
            }
        } finally {
            // The flag is reset even if a delete throws; the generation bump still invalidates the
            // old work.
            cacheClearing.set(false)
        }
    }

    private fun enqueueRefreshOnly(source: BitmapRequest) {
        // A data class copy would share the source's AtomicBoolean and AtomicInteger, so fresh
        // ones are set and cancelling either request leaves the other alone. The generation is
        // kept.
        val request = source.copy(
            id = requestIds.incrementAndGet(),
            priority = RequestPriority.PREFETCH,
            onBitmap = {},
            decodeOnSuccess = false,
            cancelled = AtomicBoolean(false),
            version = AtomicInteger(0),
        )
        requests[request.id] = request
        queueAttempt(request, attempt = 0, delayMs = 0L)
    }

    /**
     * Passing version also rejects work queued before a later queueAttempt, cancel, finish or
     * listener bump.
     */
    private fun isRequestCurrent(request: BitmapRequest, version: Int? = null): Boolean =
        !cacheClearing.get() &&
            !request.cancelled.get() &&
            request.generation == cacheGeneration.get() &&
            (version == null || version == request.version.get())

    /**
     * Each call bumps the version, so any runnable queued earlier for this request becomes a
     * no-op. With delay 0 the checks run inline on the caller's thread; otherwise they run on
     * retryExecutor. The download itself always runs on the visible or prefetch pool.
     */
    private fun queueAttempt(request: BitmapRequest, attempt: Int, delayMs: Long) {
        if (!isRequestCurrent(request)) {
            finishRequest(request)
            return
        }
        val version = request.version.incrementAndGet()
        request.waitingForRecovery = false
        val runnable = Runnable {
            if (!isRequestCurrent(request, version)) return@Runnable
            // Offline, non-visible requests are dropped, while visible ones wait for
            // onNetworkChanged(true) to requeue them.
            if (!NetworkStateMonitor.isNetworkAvailable()) {
                if (request.priority != RequestPriority.VISIBLE) {
                    finishRequest(request)
                    return@Runnable
                }
                request.waitingForRecovery = true
                // The network may have returned between the check above and setting the flag;
                // re-check so the request is not left waiting.
                if (NetworkStateMonitor.isNetworkAvailable()) queueAttempt(request, attempt = 0, delayMs = 0L)
                return@Runnable
            }
            // During package priority, non-visible requests are cancelled and visible ones are
            // parked until onPackagePriorityChanged(false).
            if (ResourceDownloadPriority.isPackagePriorityActive()) {
                if (request.priority != RequestPriority.VISIBLE) {
                    cancelRequest(request)
                } else {
                    request.parkedForPackage = true
                    // Package priority may have ended between the check above and parking;
                    // re-check so the request is not left parked.
                    if (!ResourceDownloadPriority.isPackagePriorityActive()) {
                        request.parkedForPackage = false
                        // The attempt count and the delay are kept.
                        queueAttempt(request, attempt, delayMs)
                    }
                }
                return@Runnable
            }
            // Prefetches run one at a time on their own thread and never take visible threads.
            val executor = if (request.priority == RequestPriority.VISIBLE) {
                visibleImageExecutor
            } else {
                prefetchImageExecutor
            }
            executor.execute {
                if (!isRequestCurrent(request, version)) return@execute
                val result = refreshRemote(
                    client = imageClient,
                    url = request.url,
                    cacheFile = request.cacheFile,
                    priority = request.priority,
                    trackImageCall = true,
                    generation = request.generation,
                )
                // The download blocks, so a cancel or listener event may have bumped the version
                // in the meantime.
                if (!isRequestCurrent(request, version)) return@execute
                when {
                    result.file != null -> {
                        if (request.decodeOnSuccess) {
                            decodeResult(request, result.file, version)
                        } else {
                            finishRequest(request)
                        }
                    }
                    // Retries stop once ResourceRetryPolicy returns null for the attempt. For
                    // example, a first failure requeues attempt 1 after imageDelayMs(0).
                    result.retryable && ResourceRetryPolicy.imageDelayMs(attempt) != null ->
                        queueAttempt(request, attempt + 1, ResourceRetryPolicy.imageDelayMs(attempt)!!)
                    // An exhausted visible request stays registered with waitingForRecovery set,
                    // so a later network-available event restarts it from attempt 0.
                    request.priority == RequestPriority.VISIBLE -> request.waitingForRecovery = true
                    else -> finishRequest(request)
                }
            }
        }
        if (delayMs > 0L) {
            retryExecutor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS)
        } else {
            runnable.run()
        }
    }

    /**
     * Decoding happens on the local pool. A failed decode deletes the file through
     * loadCachedBitmap, and a visible request then waits for recovery.
     */
    private fun decodeResult(request: BitmapRequest, file: File, version: Int) {
        localImageExecutor.execute {
            if (!isRequestCurrent(request, version)) return@execute
            val bitmap = loadCachedBitmap(file, request.targetWidth, request.targetHeight)
            if (bitmap == null) {
                if (request.priority == RequestPriority.VISIBLE) {
                    request.waitingForRecovery = true
                } else {
                    finishRequest(request)
                }
                return@execute
            }
            if (rememberBitmap(request, bitmap)) {
                if (isRequestCurrent(request, version)) request.onBitmap(bitmap)
                finishRequest(request)
            }
        }
    }

    /**
     * On loss, all calls are cancelled. Visible requests get a version bump, so scheduled retries
     * die, and they are marked waiting; other requests are cancelled. On return, only visible
     * waiting requests are requeued, from attempt 0.
     */
    private fun onNetworkChanged(available: Boolean) {
        if (!available) {
            activeImageCalls.forEach(Call::cancel)
            activeVideoCalls.forEach(Call::cancel)
            requests.values.forEach { request ->
                if (request.priority == RequestPriority.VISIBLE) {
                    request.version.incrementAndGet()
                    request.waitingForRecovery = true
                } else {
                    cancelRequest(request)
                }
            }
            return
        }
        requests.values.filter {
            it.priority == RequestPriority.VISIBLE && it.waitingForRecovery && !it.cancelled.get()
        }.forEach { queueAttempt(it, attempt = 0, delayMs = 0L) }
    }

    /**
     * While package priority is active, every image and video call is cancelled. PREFETCH requests
     * are cancelled and the rest are parked with a version bump; when priority ends, parked
     * requests restart from attempt 0.
     */
    private fun onPackagePriorityChanged(state: ResourceDownloadPriority.State) {
        if (state.packagePriorityActive) {
            activeVideoCalls.forEach(Call::cancel)
            activeImageCalls.forEach(Call::cancel)
            requests.values.forEach { request ->
                if (request.priority == RequestPriority.PREFETCH) {
                    cancelRequest(request)
                } else {
                    request.version.incrementAndGet()
                    request.parkedForPackage = true
                }
            }
            return
        }
        requests.values.filter { it.parkedForPackage && !it.cancelled.get() }.forEach { request ->
            request.parkedForPackage = false
            queueAttempt(request, attempt = 0, delayMs = 0L)
        }
    }

    private fun cancelRequest(request: BitmapRequest) {
        // compareAndSet makes a repeated cancel a no-op, and remove(id, request) removes only this
        // exact object.
        if (!request.cancelled.compareAndSet(false, true)) return
        request.version.incrementAndGet()
        requests.remove(request.id, request)
    }

    /**
     * Finishing leaves cancelled false; the version bump alone stops queued work.
     */
    private fun finishRequest(request: BitmapRequest) {
        request.version.incrementAndGet()
        requests.remove(request.id, request)
    }

    /**
     * Downloads are de-duplicated by absolute cache path: the first caller downloads, stores the
     * result and releases the latch, and later callers wait. Visible downloads are reported to
     * ResourceDownloadPriority as started and finished, paired in finally.
     */
    private fun refreshRemote(
        client: OkHttpClient,
        url: String,
        cacheFile: File,
        priority: RequestPriority,
        trackImageCall: Boolean,
        trackVideoCall: Boolean = false,
        generation: Long,
    ): DownloadResult {
        val key = cacheFile.absolutePath
        val state = DownloadState()
        val existing = inFlightDownloads.putIfAbsent(key, state)
        if (existing != null) return waitForRunningDownload(existing, cacheFile)
        if (priority == RequestPriority.VISIBLE) ResourceDownloadPriority.mediaDownloadStarted()
        try {
            state.result = downloadRemote(client, url, cacheFile, trackImageCall, trackVideoCall, generation)
            return state.result
        } finally {
            if (priority == RequestPriority.VISIBLE) ResourceDownloadPriority.mediaDownloadFinished()
            // The result is stored before the latch is released. The entry is removed afterwards,
            // so a caller arriving in between gets the finished state without waiting.
            state.latch.countDown()
            inFlightDownloads.remove(key, state)
        }
    }

    /**
     * Waits up to 30 seconds. It uses the owner's file if that file exists, else any existing
     * non-empty cache file as a non-retryable success. Otherwise, including on timeout, it returns
     * a retryable failure.
     */
    private fun waitForRunningDownload(state: DownloadState, cacheFile: File): DownloadResult {
        try {
            state.latch.await(30, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return state.result.takeIf { it.file?.exists() == true }
            ?: cacheFile.takeIf { it.exists() && it.length() > 0L }?.let { DownloadResult(it, retryable = false) }
            ?: DownloadResult(null, retryable = true)
    }

    private fun downloadRemote(
        client: OkHttpClient,
        url: String,
        cacheFile: File,
        trackImageCall: Boolean,
        trackVideoCall: Boolean,
        generation: Long,
    ): DownloadResult {
        cacheFile.parentFile?.mkdirs()
        // For example, "<hash>.jpg" is written first as "<hash>.jpg.tmp".
        val tempFile = File(cacheFile.parentFile, cacheFile.name + ".tmp")
        val call = client.newCall(Request.Builder().url(url).get().build())
        // Tracked calls can be cancelled by clearAll and the listeners.
        if (trackImageCall) {
            activeImageCalls.add(call)
        }
        if (trackVideoCall) {
            activeVideoCalls.add(call)
        }
        return try {
            // Checked before the call starts. Every current caller tracks either images or videos,
            // so package priority blocks all downloads.
            if (
                cacheClearing.get() ||
                generation != cacheGeneration.get() ||
                (!NetworkStateMonitor.isNetworkAvailable()) ||
                ((trackImageCall || trackVideoCall) && ResourceDownloadPriority.isPackagePriorityActive())
            ) {
                call.cancel()
                return DownloadResult(null, retryable = true)
            }
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // Whether an HTTP failure is retried depends on its status code.
                    return DownloadResult(null, ResourceRetryPolicy.isRetryableHttpStatus(response.code))
                }
                val body = response.body
                if (body == null) {
                    return DownloadResult(null, retryable = true)
                }
                body.byteStream().use { input ->
                    tempFile.outputStream().use { output -> input.copyTo(output) }
                }
            }
            // A clear either happens first, so the generation differs and the temp file is
            // dropped, or afterwards, so its directory delete removes the renamed file.
            synchronized(cacheMutationLock) {
                if (cacheClearing.get() || generation != cacheGeneration.get()) {
                    tempFile.delete()
                    DownloadResult(null, retryable = true)
                } else if (tempFile.length() > 0L) {
                    if (cacheFile.exists()) cacheFile.delete()
                    // If the rename fails, the temp file is copied over the cache file and then
                    // deleted.
                    if (!tempFile.renameTo(cacheFile)) {
                        tempFile.copyTo(cacheFile, overwrite = true)
                        tempFile.delete()
                    }
                    DownloadResult(cacheFile, retryable = false)
                } else {
                    // An empty body counts as a retryable failure.
                    tempFile.delete()
                    DownloadResult(null, retryable = true)
                }
            }
        } catch (e: IOException) {
            // OkHttp reports cancelled and failed calls as IOException, so these are retried; any
            // other exception is final.
            tempFile.delete()
            DownloadResult(null, retryable = true)
        } catch (e: Exception) {
            tempFile.delete()
            DownloadResult(null, retryable = false)
        } finally {
            // Calls are always untracked, whatever the outcome.
            if (trackImageCall) activeImageCalls.remove(call)
            if (trackVideoCall) activeVideoCalls.remove(call)
        }
    }

    /**
     * A non-empty file that fails to decode is deleted, so the next load treats it as missing and
     * downloads it again.
     */
    private fun loadCachedBitmap(cacheFile: File, targetWidth: Int, targetHeight: Int): Bitmap? =
        cacheFile.takeIf { it.exists() && it.length() > 0L }?.let { file ->
            decodeSampledBitmap(file, targetWidth, targetHeight)?.also { return it }
            file.delete()
            null
        }

    private fun decodeSampledBitmap(file: File, targetWidth: Int, targetHeight: Int): Bitmap? {
        if (targetWidth <= 0 || targetHeight <= 0) return BitmapFactory.decodeFile(file.absolutePath)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // Zero bounds mean the file is not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        return BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = calculateInSampleSize(bounds, targetWidth, targetHeight)
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
                inPreferredConfig = Bitmap.Config.RGB_565
            },
        )
    }

    /**
     * Returns the largest power of two that keeps both decoded sides at least the target. For a
     * 2000x1000 image and a 200x200 target, the halves are 1000x500; the loop passes 1 and 2 and
     * stops at 4, since 250x125 fails, so the image decodes at 500x250.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, targetWidth: Int, targetHeight: Int): Int {
        var sampleSize = 1
        val halfWidth = options.outWidth / 2
        val halfHeight = options.outHeight / 2
        while (halfWidth / sampleSize >= targetWidth && halfHeight / sampleSize >= targetHeight) {
            sampleSize *= 2
        }
        return sampleSize.coerceAtLeast(1)
    }

    private fun cacheFile(context: Context, url: String, folder: String, fallbackExt: String): File {
        // For "…/cover.PNG?x=1" this gives "PNG". A name with no dot, or an extension longer than
        // 5 characters or with symbols, uses fallbackExt.
        val extension = Uri.parse(url).lastPathSegment
            ?.substringAfterLast('.', fallbackExt)
            ?.substringBefore('?')
            ?.takeIf { it.length in 1..5 && it.all { char -> char.isLetterOrDigit() } }
            ?: fallbackExt
        // The hash covers the full URL, so URLs that differ only in their query get separate
        // files.
        return File(EnvironmentStorage.cacheDir(context, folder), "${sha256(url)}.$extension")
    }

    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Negative sizes clamp to 0, so -1x-1 and 0x0 share one key of the form "suffix:url#0x0".
     */
    private fun bitmapKey(context: Context, url: String, targetWidth: Int, targetHeight: Int): String =
        "${EnvironmentPreferences.suffix(EnvironmentPreferences.activeEnv(context))}:$url#${targetWidth.coerceAtLeast(0)}x${targetHeight.coerceAtLeast(0)}"

    private fun bitmapUrlKey(context: Context, url: String): String =
        "${EnvironmentPreferences.suffix(EnvironmentPreferences.activeEnv(context))}:$url"

    /**
     * Holding the lock keeps this from interleaving with clearAll's evict, and a stale request
     * publishes nothing.
     */
    private fun rememberBitmap(request: BitmapRequest, bitmap: Bitmap): Boolean =
        synchronized(cacheMutationLock) {
            if (!isRequestCurrent(request)) return false
            bitmapCache.put(request.memoryKey, bitmap)
            latestBitmaps[request.latestKey] = WeakReference(bitmap)
            true
        }

    /**
     * Local pool for disk decodes, 3 threads for visible downloads, one for prefetches, one for
     * delayed retries, and 3 for video refreshes.
     */
    private val localImageExecutor = Executors.newFixedThreadPool(2)
    private val visibleImageExecutor = Executors.newFixedThreadPool(3)
    private val prefetchImageExecutor = Executors.newSingleThreadExecutor()
    private val retryExecutor = Executors.newSingleThreadScheduledExecutor()
    private val videoExecutor = Executors.newFixedThreadPool(3)
    /**
     * callTimeout bounds the whole call, including reading the body.
     */
    private val imageClient = ResourceHttpClientPool.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
    private val videoClient = ResourceHttpClientPool.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
    /**
     * Keyed by absolute cache file path.
     */
    private val inFlightDownloads = ConcurrentHashMap<String, DownloadState>()
    private val activeImageCalls = ConcurrentHashMap.newKeySet<Call>()
    private val activeVideoCalls = ConcurrentHashMap.newKeySet<Call>()
    /**
     * Holds only requests that missed the disk cache and are not yet finished or cancelled.
     */
    private val requests = ConcurrentHashMap<Long, BitmapRequest>()
    private val cacheGeneration = AtomicLong()
    private val cacheClearing = AtomicBoolean(false)
    private val cacheMutationLock = Any()
    private val requestIds = AtomicLong()
    /**
     * Entries are never removed except by clearAll, and their referents may already be collected.
     */
    private val latestBitmaps = ConcurrentHashMap<String, WeakReference<Bitmap>>()
    /**
     * The budget is one eighth of the maximum heap in KiB, with sizeOf in the same unit; a 256 MiB
     * heap gives 32768 KiB.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(((Runtime.getRuntime().maxMemory() / 1024) / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    private val NO_OP_HANDLE = RequestHandle {}
    private val networkListener = ::onNetworkChanged
    private val packagePriorityListener = ::onPackagePriorityChanged

    init {
        NetworkStateMonitor.addListener(networkListener)
        // addListener's returned state is applied at once, so the cache starts in step with the
        // current package priority.
        onPackagePriorityChanged(ResourceDownloadPriority.addListener(packagePriorityListener))
    }

    /**
     * The equality check and copy cover only constructor fields; parkedForPackage and
     * waitingForRecovery are not copied.
     */
    private data class BitmapRequest(
        val id: Long,
        val context: Context,
        val url: String,
        val cacheFile: File,
        val memoryKey: String,
        val latestKey: String,
        val targetWidth: Int,
        val targetHeight: Int,
        val priority: RequestPriority,
        val onBitmap: (Bitmap) -> Unit,
        val generation: Long,
        val decodeOnSuccess: Boolean = true,
        val cancelled: AtomicBoolean = AtomicBoolean(false),
        val version: AtomicInteger = AtomicInteger(0),
    ) {
        /**
         * Volatile because listener threads and executor threads both write these flags.
         */
        @Volatile var parkedForPackage: Boolean = false

        @Volatile var waitingForRecovery: Boolean = false
    }

    private data class DownloadResult(val file: File?, val retryable: Boolean)

    private class DownloadState {
        val latch = CountDownLatch(1)

        /**
         * Waiters that time out see this default retryable failure.
         */
        @Volatile var result = DownloadResult(null, retryable = true)
    }

    /**
     * PREFETCH requests are dropped, not held, when the network is lost or package priority
     * starts.
     */
    enum class RequestPriority { VISIBLE, PREFETCH }

    fun interface RequestHandle {
        fun cancel()
    }
}
