/*
 * Plays one video through ExoPlayer in a banner page, with a skeleton covering it until the first
 * frame is rendered at the texture's target width. updatePlayback() is the single reconciler: host
 * calls and player callbacks all end in it, and it prepares, plays, pauses or releases according
 * to canPrepare, canPlay, selection and drag state. Preparation is asynchronous through
 * VideoPlaybackCache, and a generation counter lets release and retry discard stale callbacks.
 * Portrait videos use a narrower centered texture over an optional background image. The position
 * is saved on release, so a re-prepared player resumes there.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.velvonia.yomidemo.mgr.VideoPlaybackCache
import kotlin.math.roundToInt

class BannerVideoView(
    context: Context,
    private val url: String,
    private val backgroundUrl: String?,
    initialPositionMs: Long,
    private val canPrepare: () -> Boolean,
    private val canPlay: () -> Boolean,
) : FrameLayout(context) {
    private val backgroundImage = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = INVISIBLE
    }
    private val texture = TextureView(context)
    private val skeleton = BannerSkeleton(context)
    private var player: ExoPlayer? = null
    private var positionMs = initialPositionMs
    /**
     * Bumped by every prepare and release; asynchronous callbacks that captured an older value do
     * nothing.
     */
    private var generation = 0
    private var isPortrait = false
    private var backgroundRequested = false
    private var selected = false
    private var muted = true
    private var preparing = false
    private var disposed = false
    internal var renderedFirstFrame = false
    /**
     * Reset on attach and on a rendered frame; a new prepare is started only while it is at most
     * MAX_RETRIES.
     */
    internal var retryCount = 0
    /**
     * Makes onEnded fire once per end; it is cleared when the state leaves ENDED and on release.
     */
    private var endDispatched = false
    private var pausedForDrag = false

    var onEnded: () -> Unit = {}

    val currentPositionMs: Long
        get() = player?.let { if (it.playbackState == Player.STATE_ENDED) 0 else it.currentPosition } ?: positionMs

    init {
        setBackgroundColor(Color.BLACK)
        addView(backgroundImage, Ui.matchFrame())
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(skeleton, Ui.matchFrame())
        // fitVideo depends on the texture's size, so any layout change refits the video and
        // rechecks the skeleton.
        texture.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            player?.let { current ->
                fitVideo(current.videoSize)
                updateSkeleton(current)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val carouselWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Portrait makes the texture 31.6% of the width, so 1000 px gives 316, centered by
        // Gravity.CENTER.
        texture.layoutParams.width =
            if (isPortrait) videoWidth(carouselWidth) else LayoutParams.MATCH_PARENT
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun select(muted: Boolean) {
        selected = true
        setMuted(muted)
        updatePlayback()
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        player?.volume = if (muted) 0f else 1f
    }

    fun pauseForDrag() {
        pausedForDrag = true
        player?.pause()
    }

    fun resumeAfterDrag() {
        pausedForDrag = false
        updatePlayback()
    }

    fun restart() {
        player?.seekTo(0)
    }

    fun updatePlayback() {
        if (disposed || !isAttachedToWindow) return
        if (!canPrepare()) {
            // Also cancels a pending prepare, because release bumps generation.
            if (player != null || preparing) releasePlayer()
            return
        }
        val current = player
        if (current == null) {
            if (!preparing && retryCount <= MAX_RETRIES) prepare()
            return
        }
        // An ended video that should be playing reports onEnded once instead of changing
        // playWhenReady.
        val shouldPlay = selected && !pausedForDrag && canPlay()
        if (current.playbackState == Player.STATE_ENDED) {
            if (shouldPlay && !endDispatched) {
                endDispatched = true
                onEnded()
            }
        } else if (current.playWhenReady != shouldPlay) {
            current.playWhenReady = shouldPlay
        }
    }

    fun stopPlayback() {
        // disposed is never cleared, so after this call updatePlayback never prepares again.
        disposed = true
        releasePlayer()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        retryCount = 0
        updatePlayback()
    }

    override fun onDetachedFromWindow() {
        // Releasing saves the position, so reattaching resumes from the same point.
        releasePlayer()
        super.onDetachedFromWindow()
    }

    private fun prepare() {
        preparing = true
        val requestGeneration = ++generation
        val videoContext = context
        VideoPlaybackCache.mediaSource(videoContext, url) { source ->
            // A newer prepare or a release has superseded this request.
            if (requestGeneration != generation) return@mediaSource
            preparing = false
            // The view may have been detached or lost permission while the source loaded; then no
            // player is created.
            if (disposed || !isAttachedToWindow || !canPrepare()) return@mediaSource
            val instance = ExoPlayer.Builder(videoContext).build()
            player = instance
            instance.volume = if (muted) 0f else 1f
            instance.addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    if (player !== instance || videoSize.width <= 0 || videoSize.height <= 0) return
                    // Compares the displayed width (pixels × pixel aspect) with the height; for
                    // example, 1080×1920 at ratio 1 is portrait.
                    isPortrait =
                        videoSize.width * videoSize.pixelWidthHeightRatio < videoSize.height
                    backgroundImage.visibility = if (isPortrait) VISIBLE else INVISIBLE
                    // The background image loads at most once per view, and only for portrait
                    // video with a non-blank URL.
                    if (isPortrait && !backgroundRequested && !backgroundUrl.isNullOrBlank()) {
                        backgroundRequested = true
                        GameItem.loadImage(videoContext, backgroundUrl, backgroundImage)
                    }
                    // Makes onMeasure apply the new texture width.
                    requestLayout()
                    fitVideo(videoSize)
                    updateSkeleton(instance)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (player !== instance) return
                    if (playbackState != Player.STATE_ENDED) endDispatched = false
                    updateSkeleton(instance)
                    updatePlayback()
                }

                override fun onRenderedFirstFrame() {
                    if (player !== instance) return
                    renderedFirstFrame = true
                    // A rendered frame restores the full retry budget.
                    retryCount = 0
                    updateSkeleton(instance)
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (player === instance) retry()
                }
            })
            instance.setVideoTextureView(texture)
            instance.setMediaSource(source, positionMs)
            instance.prepare()
            updatePlayback()
        }
    }

    internal fun updateSkeleton(current: Player) {
        // The skeleton hides only after a rendered frame, once the texture already has the width
        // onMeasure targets and the player is READY or ENDED. Buffering or a pending relayout
        // shows it again.
        val visible = renderedFirstFrame &&
            width > 0 &&
            texture.width == videoWidth(width) &&
            (current.playbackState == Player.STATE_READY || current.playbackState == Player.STATE_ENDED)
        skeleton.visibility = if (visible) INVISIBLE else VISIBLE
    }

    private fun videoWidth(carouselWidth: Int): Int =
        if (isPortrait) (carouselWidth * PORTRAIT_WIDTH_RATIO).roundToInt().coerceAtLeast(1)
        else carouselWidth

    internal fun fitVideo(videoSize: VideoSize) {
        val surfaceWidth = texture.width.toFloat()
        val surfaceHeight = texture.height.toFloat()
        val videoWidth = videoSize.width * videoSize.pixelWidthHeightRatio
        if (surfaceWidth <= 0f || surfaceHeight <= 0f || videoWidth <= 0f || videoSize.height <= 0) return
        val videoAspectRatio = videoWidth / videoSize.height
        val surfaceAspectRatio = surfaceWidth / surfaceHeight
        // TextureView stretches frames to its bounds, so scaling up the squeezed axis restores the
        // aspect ratio and crops the overflow. A 16:9 video in a square surface gets scaleX 1.78
        // and scaleY 1, about the center.
        val scaleX = (videoAspectRatio / surfaceAspectRatio).coerceAtLeast(1f)
        val scaleY = (surfaceAspectRatio / videoAspectRatio).coerceAtLeast(1f)
        texture.setTransform(Matrix().apply {
            setScale(scaleX, scaleY, surfaceWidth / 2f, surfaceHeight / 2f)
        })
    }

    internal fun retry() {
        releasePlayer()
        // The count rises after each failure; the third failure (count 3) stops retrying until the
        // next attach resets it.
        if (++retryCount > MAX_RETRIES) return
        // preparing stays true during the delay, so updatePlayback cannot prepare early. The
        // generation is captured after the release, so any later release or prepare cancels this
        // retry.
        preparing = true
        val requestGeneration = generation
        postDelayed({
            if (requestGeneration != generation) return@postDelayed
            preparing = false
            updatePlayback()
        }, RETRY_DELAY_MS)
    }

    private fun releasePlayer() {
        // Must read the position before player is cleared, or only the old saved value would
        // remain.
        positionMs = currentPositionMs
        generation++
        preparing = false
        val current = player
        player = null
        current?.pause()
        current?.clearVideoTextureView(texture)
        current?.release()
        renderedFirstFrame = false
        endDispatched = false
        skeleton.visibility = VISIBLE
    }

    companion object {
        private const val PORTRAIT_WIDTH_RATIO = 0.316f
        private const val MAX_RETRIES = 2
        private const val RETRY_DELAY_MS = 1_500L
    }
}
