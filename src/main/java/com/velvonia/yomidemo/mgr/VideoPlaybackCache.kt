/*
 * Hands out progressive media sources that read video through one shared on-disk LRU cache,
 * fetching misses over OkHttp. The cache and the source factory are each built once, lazily, with
 * a double-checked @Volatile field and the object's lock, which clearAll also takes. The first
 * calls build them on a background thread and deliver the source through the main looper. Once the
 * factory exists, later calls answer synchronously on the caller's thread. clearAll does nothing
 * until playback has created the cache.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object VideoPlaybackCache {
    private const val CACHE_DIRECTORY = "media3-video-cache"

    // 200 MiB
    private const val MAX_CACHE_BYTES = 200L shl 20

    /**
     * A single thread runs queued first-time builds one after another, and it keeps disk and
     * database setup off the caller's thread.
     */
    private val initializationExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var simpleCache: SimpleCache? = null
    @Volatile private var mediaSourceFactory: ProgressiveMediaSource.Factory? = null

    // Builds the cache and source factory on a background thread on first use; the callback runs on the main thread.
    fun mediaSource(
        context: Context,
        url: String,
        onReady: (MediaSource) -> Unit,
    ) {
        val appContext = context.applicationContext
        // On the fast path, onReady runs immediately on the calling thread rather than being
        // posted, so callers must handle both timings.
        mediaSourceFactory?.let { factory ->
            onReady(factory.createMediaSource(MediaItem.fromUri(url)))
            return
        }
        // Every call made before the factory exists is queued here. Later queued calls find the
        // factory already built and reuse it.
        initializationExecutor.execute {
            val source = sourceFactory(appContext).createMediaSource(MediaItem.fromUri(url))
            mainHandler.post { onReady(source) }
        }
    }

    // Removes every cached resource from the shared cache, ignoring per-key failures.
    @Synchronized
    fun clearAll() {
        val mountedCache = simpleCache ?: return
        // The keys are copied into a new list first, so removing resources does not change the
        // collection being iterated.
        mountedCache.keys.toList().forEach { key ->
            runCatching { mountedCache.removeResource(key) }
        }
    }

    private fun sourceFactory(context: Context): ProgressiveMediaSource.Factory {
        mediaSourceFactory?.let { return it }
        // The null check is repeated under the lock so that two threads racing past the first
        // check still build only one factory. The nested cache() call takes the same reentrant
        // lock.
        return synchronized(this) {
            mediaSourceFactory ?: ProgressiveMediaSource.Factory(
                CacheDataSource.Factory()
                    .setCache(cache(context))
                    .setUpstreamDataSourceFactory(
                        OkHttpDataSource.Factory(
                            ResourceHttpClientPool.newBuilder()
                                .connectTimeout(8L, TimeUnit.SECONDS)
                                .readTimeout(30L, TimeUnit.SECONDS)
                                .build(),
                        ),
                    )
                    // If the cache directory becomes unavailable, still allow normal streaming.
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR),
            ).also { mediaSourceFactory = it }
        }
    }

    private fun cache(context: Context): SimpleCache {
        simpleCache?.let { return it }
        return synchronized(this) {
            // The cache lives under the app's cache directory, so its folder is tied to this one
            // instance for the process lifetime.
            simpleCache ?: SimpleCache(
                File(context.cacheDir, CACHE_DIRECTORY),
                LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                StandaloneDatabaseProvider(context),
            ).also { simpleCache = it }
        }
    }
}
