/*
 * Builds the clickable game tiles used by game lists: a scaled card, a horizontal row with a Play
 * pill, a one-off image-only card, and a reusable image-only card that can be rebound to another
 * game. Each variant stacks an ImageView under a centered placeholder text in a FrameLayout, may
 * add HOT/NEW and Zip badges at the top end and tag chips at the bottom start, and passes clicks
 * to onOpenGame. Images go through the companion's loadImage. It ties each load to its ImageView
 * through the view's tag, runs the MediaCache request only while the view is attached, cancels it
 * on detach, and hides the placeholder once a bitmap is set. When an ImageUpdateGate is given,
 * each bitmap swap runs inside it.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velvonia.yomidemo.game.OfflinePackageManager
import com.velvonia.yomidemo.mgr.GameListMgr
import com.velvonia.yomidemo.mgr.MediaCache

import kotlin.math.roundToInt

import org.torvavik.GameInfo

/**
 * Every view is built with the given context. Clicks hand the bound GameInfo to onOpenGame, and
 * the optional gate is passed to every loadImage call this instance makes.
 */
class GameItem(
    private val context: Context,
    private val onOpenGame: (GameInfo) -> Unit,
    private val imageUpdateGate: ImageUpdateGate? = null
) {
    /**
     * Corner radius and elevation go through cardDp, so they are shrunk by CARD_SCALE. For
     * example, cardDp(8) is 8 × 0.44444445 = 3.5556, which rounds to 4 dp.
     */
    fun createCard(game: GameInfo, index: Int): View {
        val accent = GameListMgr.colorFor(game, index)
        val card = FrameLayout(context).apply {
            background = Ui.bg(0x33FFFFFF, cardDp(8))
            clipToOutline = true
            elevation = cardDp(2).toFloat()
        }
        // Compact overlays give smaller badges and tags. With cropImage true and keepNormalRatio
        // false, createImageFrame picks CENTER_CROP.
        val image = createImageFrame(game, accent, 15, keepNormalRatio = false, compactOverlays = true, cropImage = true)
        card.addView(image, Ui.matchFrame())
        card.setOnClickListener { onOpenGame(game) }
        return card
    }

    fun createRow(game: GameInfo): View {
        // The accent index comes from the game itself rather than from a caller-supplied position.
        val accent = GameListMgr.colorFor(game, game.index)
        // Both flags are false, so the frame scales with FIT_XY. The frame is a fixed 62 dp square
        // inside the horizontal row.
        val photo = createImageFrame(game, accent, 18, keepNormalRatio = false, compactOverlays = false).apply {
            layoutParams = square(dp(62))
        }
        return Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = Ui.bg(0x33FFFFFF, dp(8))
            addView(photo)
            addView(Ui.vertical(context).apply {
                setPadding(dp(12), 0, 0, 0)
                addView(Ui.text(context, GameListMgr.displayName(game), 16, Color.WHITE, true))
                addView(Ui.text(context, GameListMgr.category(game), 12, 0xFFD2D4DF.toInt(), false))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.pill(context, "Play", 0xFF2663FF.toInt(), Color.WHITE))
            setOnClickListener { onOpenGame(game) }
        }
    }

    /**
     * imageUrl defaults to game.image but can point anywhere. Unlike the image frame, the
     * placeholder here shows the display name rather than the badge text.
     */
    fun createImageOnlyCard(
        game: GameInfo,
        imageUrl: String? = game.image,
        compact: Boolean = false,
        cropImage: Boolean = false,
        showRecommendTags: Boolean = true,
        showOfflineLabel: Boolean = true
    ): View {
        val card = FrameLayout(context).apply {
            background = Ui.bg(0x33FFFFFF, dp(8))
            clipToOutline = true
        }
        val image = ImageView(context).apply {
            setBackgroundColor(0x22FFFFFF)
            scaleType = if (cropImage) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_XY
        }
        val placeholder = Ui.text(context, GameListMgr.displayName(game), if (compact) 12 else 18, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        // Order of addView sets drawing order: the image sits at the bottom, the placeholder above
        // it, then badges and tags on top.
        card.addView(image, Ui.matchFrame())
        card.addView(placeholder, Ui.matchFrame())
        addStatusBadge(game, card, compact = compact, showOfflineLabel = showOfflineLabel)
        if (showRecommendTags) {
            addRecommendTags(game, card, compact = compact)
        }
        card.setOnClickListener { onOpenGame(game) }
        logBackgroundUrl(game, imageUrl, "image-only")
        // The placeholder stays visible until a bitmap is actually set. A failed or cancelled load
        // leaves the name showing.
        loadImage(card.context, imageUrl, image, imageUpdateGate) { placeholder.visibility = View.GONE }
        return card
    }

    fun createReusableImageOnlyCard(compact: Boolean = false, cropImage: Boolean = false): ReusableImageOnlyCard {
        return ReusableImageOnlyCard(compact, cropImage)
    }

    private fun createImageFrame(
        game: GameInfo,
        accent: Int,
        titleSp: Int,
        keepNormalRatio: Boolean,
        compactOverlays: Boolean,
        cropImage: Boolean = false
    ): FrameLayout {
        // With keepNormalRatio true the container is an AspectRatioFrameLayout with 0.21f;
        // otherwise it is a plain FrameLayout.
        val frame = imageFrameContainer(keepNormalRatio).apply {
            background = Ui.bg(0x22FFFFFF, dp(8))
            clipToOutline = true
        }
        val image = ImageView(context).apply {
            setBackgroundColor(0x22FFFFFF)
            // FIT_XY is used only when neither keepNormalRatio nor cropImage is set; otherwise
            // CENTER_CROP. For example, createRow passes both false and gets FIT_XY, while
            // createCard passes cropImage true and gets CENTER_CROP.
            scaleType = if (!keepNormalRatio && !cropImage) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.CENTER_CROP
        }
        // The placeholder text is GameListMgr.badge at the caller's titleSp: 15 for cards, 18 for
        // rows.
        val placeholder = Ui.text(context, GameListMgr.badge(game), titleSp, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        frame.addView(image, Ui.matchFrame())
        frame.addView(placeholder, Ui.matchFrame())
        addStatusBadge(game, frame, compact = compactOverlays)
        addRecommendTags(game, frame, compact = compactOverlays)
        logBackgroundUrl(game, game.image, "image-frame")
        loadImage(frame.context, game.image, image, imageUpdateGate) { placeholder.visibility = View.GONE }
        return frame
    }

    /**
     * Each nullable URL is trimmed and logged as an empty string when missing. game.image is
     * trimmed directly.
     */
    private fun logBackgroundUrl(game: GameInfo, imageUrl: String?, source: String) {
        Log.d(
            TAG,
            "mediaUrls game=${GameListMgr.displayName(game)}, source=$source" +
                "\nbackgroundUrl=${imageUrl?.trim().orEmpty()}" +
                "\nbannerBackgroundUrl=${game.bannerBackgroundImage?.trim().orEmpty()}" +
                "\nremoteIconUrl=${game.image.trim()}" +
                "\ntrendingIconUrl=${game.trendingIcon?.trim().orEmpty()}" +
                "\nvideoUrl=${game.videoUrl?.trim().orEmpty()}"
        )
    }

    private fun imageFrameContainer(keepNormalRatio: Boolean): FrameLayout {
        return if (keepNormalRatio) AspectRatioFrameLayout(context, 0.21f) else FrameLayout(context)
    }

    private fun addStatusBadge(game: GameInfo, parent: FrameLayout, compact: Boolean = false, showOfflineLabel: Boolean = true) {
        // HOT takes precedence when both flags are true, and a null or false flag counts as unset.
        val label = when {
            game.isHot == true -> "HOT" to 0xFFFF3B45.toInt()
            game.isNew == true -> "NEW" to 0xFF35D85B.toInt()
            else -> null
        }
        // The top offset is 5 dp in compact mode, 8 dp otherwise.
        val baseTop = if (compact) 5 else 8
        if (label != null) {
            parent.addView(statusLabel(label.first, if (compact) 8 else 10, Color.WHITE, label.second, compact), statusBadgeLayout(baseTop, compact))
        }
        if (showOfflineLabel) {
            offlineLabel(game, compact)?.let { view ->
                val topOffset = when {
                    label == null -> baseTop
                    compact -> 25
                    else -> 35
                }
                parent.addView(view, statusBadgeLayout(topOffset, compact))
            }
        }
    }

    /**
     * Anchors a badge to the top-end corner, with an end margin of 5 dp compact or 8 dp otherwise.
     */
    private fun statusBadgeLayout(topOffset: Int, compact: Boolean): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        ).apply {
            setMargins(0, dp(topOffset), dp(if (compact) 5 else 8), 0)
        }
    }

    private fun offlineLabel(game: GameInfo, compact: Boolean): View? {
        // A null or blank package URL means no Zip badge at all.
        val url = game.offlinePackageUrl?.takeIf { it.isNotBlank() } ?: return null
        val view = statusLabel("Zip", if (compact) 7 else 9, 0xFFD2D4DF.toInt(), 0xAA555563.toInt(), compact) as TextView
        // Status updates are posted to the view so the restyle runs on the view's queue. The same
        // lambda instance is used to add and to remove, so removal matches the registration.
        val listener: (OfflinePackageManager.Status) -> Unit = { status ->
            view.post { applyStatus(view, compact, status) }
        }
        // The current status is applied right away so the badge is correct before any listener
        // event arrives.
        applyStatus(view, compact, OfflinePackageManager.status(context, game.name, url))
        // The listener is registered with OfflinePackageManager only while the view is attached.
        // This covers rebinds in ReusableImageOnlyCard, whose removeAllViews detaches old badges.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                OfflinePackageManager.addListener(game.name, url, listener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                OfflinePackageManager.removeListener(game.name, url, listener)
            }
        })
        return view
    }

    private fun applyStatus(view: TextView, compact: Boolean, status: OfflinePackageManager.Status) {
        // A ready package shows light green text on a dark green background. Otherwise it keeps
        // the same grey-on-grey colors that offlineLabel starts with.
        view.setTextColor(if (status.isReady) 0xFF8DF2D1.toInt() else 0xFFD2D4DF.toInt())
        view.background = Ui.bg(if (status.isReady) 0xAA102018.toInt() else 0xAA555563.toInt(), dp(if (compact) 4 else 6))
    }

    private fun statusLabel(text: String, sp: Int, color: Int, backgroundColor: Int, compact: Boolean): View {
        return Ui.text(context, text, sp, color, true).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            // Compact labels use 6 × 2 dp padding versus 9 × 4 dp.
            setPadding(dp(if (compact) 6 else 9), dp(if (compact) 2 else 4), dp(if (compact) 6 else 9), dp(if (compact) 2 else 4))
            background = Ui.bg(backgroundColor, dp(if (compact) 4 else 6))
        }
    }

    private fun addRecommendTags(game: GameInfo, parent: FrameLayout, compact: Boolean = false, includeGameType: Boolean = true) {
        // The game type comes first, then the recommend tag names. Entries are trimmed, blanks
        // dropped, and duplicates removed keeping the first. For example, type "Puzzle" with tags
        // [" Puzzle", "Casual", ""] yields ["Puzzle", "Casual"].
        val tags = (if (includeGameType) listOf(game.gameType) + (game.recommendTagsDisplayName ?: emptyList()) else game.recommendTagsDisplayName ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // With no tags, no row is added, so the frame carries no empty layout.
        if (tags.isEmpty()) {
            return
        }
        val tagRow = Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        // At most three chips are shown, each followed by a spacer, including the last one.
        tags.take(3).forEach { tag ->
            tagRow.addView(Ui.text(context, tag, if (compact) 8 else 10, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                setPadding(dp(if (compact) 6 else 9), dp(if (compact) 2 else 4), dp(if (compact) 6 else 9), dp(if (compact) 2 else 4))
                // Each chip gets a dark translucent fill with a 1 dp light stroke. The corner
                // radius is 8 dp compact or 12 dp otherwise.
                background = roundedStroke(0x99000000.toInt(), dp(if (compact) 8 else 12).toFloat(), 0xAAFFFFFF.toInt(), dp(1))
            })
            tagRow.addView(Ui.space(context, if (compact) 4 else 6, 1))
        }
        // The tag row sits at the bottom-start, with 5 or 8 dp margins on the start and bottom.
        parent.addView(tagRow, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.START
        ).apply {
            setMargins(dp(if (compact) 5 else 8), 0, 0, dp(if (compact) 5 else 8))
        })
    }

    private fun roundedStroke(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): android.graphics.drawable.GradientDrawable {
        return android.graphics.drawable.GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
        }
    }

    private fun square(size: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(size, size)
    private fun dp(value: Int): Int = Ui.dp(context, value)
    /**
     * Scales and rounds to a whole dp value before converting to pixels. For example, cardDp(2) is
     * 0.889, which rounds to 1 dp.
     */
    private fun cardDp(value: Int): Int = Ui.dp(context, (value * CARD_SCALE).roundToInt())

    /**
     * Builds its views once. bind swaps the content, so the card can be recycled across games.
     * Badges and tags live in tagLayer, so a rebind can clear them without touching the image or
     * placeholder.
     */
    inner class ReusableImageOnlyCard(private val compact: Boolean, private val cropImage: Boolean) {
        private val image = ImageView(context).apply {
            setBackgroundColor(0x22FFFFFF)
            scaleType = if (cropImage) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_XY
        }
        private val placeholder = Ui.text(context, "", if (compact) 12 else 18, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        private val tagLayer = FrameLayout(context)
        // Holds the trimmed URL from the last bind; a null URL is stored as an empty string.
        private var currentImageUrl: String? = null
        val root: FrameLayout = FrameLayout(context).apply {
            background = Ui.bg(0x33FFFFFF, dp(8))
            clipToOutline = true
            addView(image, Ui.matchFrame())
            addView(placeholder, Ui.matchFrame())
            addView(tagLayer, Ui.matchFrame())
        }

        fun bind(
            game: GameInfo,
            imageUrl: String? = game.image,
            showFullImage: Boolean = false,
            includeGameTypeInRecommendTags: Boolean = true,
            transparentImageBackground: Boolean = false,
            showOfflineLabel: Boolean = true
        ) {
            image.setBackgroundColor(if (transparentImageBackground) 0 else 0x22FFFFFF)
            // showFullImage overrides the crop setting with FIT_CENTER.
            image.scaleType = when {
                showFullImage -> ImageView.ScaleType.FIT_CENTER
                cropImage -> ImageView.ScaleType.CENTER_CROP
                else -> ImageView.ScaleType.FIT_XY
            }
            val normalizedImageUrl = imageUrl?.trim().orEmpty()
            // A reload is skipped only when the trimmed URL matches and a drawable is already
            // present. For example, rebinding the same game after its image arrived keeps the
            // bitmap and hides the placeholder. If the earlier load had not finished, the drawable
            // is still null, so the load starts again, and loadImage cancels the older binding.
            val sameImageAlreadyLoaded = normalizedImageUrl == currentImageUrl && image.drawable != null
            currentImageUrl = normalizedImageUrl
            placeholder.text = GameListMgr.displayName(game)
            placeholder.visibility = if (sameImageAlreadyLoaded) View.GONE else View.VISIBLE
            if (!sameImageAlreadyLoaded) {
                // Clearing the drawable keeps the previous game's bitmap from showing while the
                // new one loads.
                image.setImageDrawable(null)
            }
            // Clearing tagLayer detaches the old badges, which unregisters their offline-status
            // listeners before new ones are added.
            tagLayer.removeAllViews()
            addStatusBadge(game, tagLayer, compact = compact, showOfflineLabel = showOfflineLabel)
            addRecommendTags(game, tagLayer, compact = compact, includeGameType = includeGameTypeInRecommendTags)
            // The listener is replaced on every bind so a click opens the currently bound game.
            root.setOnClickListener { onOpenGame(game) }
            if (!sameImageAlreadyLoaded) {
                logBackgroundUrl(game, normalizedImageUrl, "reusable")
                loadImage(context, normalizedImageUrl, image, imageUpdateGate) { placeholder.visibility = View.GONE }
            }
        }
    }

    companion object {
        private const val TAG = "GameItem"
        private const val CARD_SCALE = 0.44444445f
        private const val NORMAL_IMAGE_WIDTH = 500
        private const val NORMAL_IMAGE_HEIGHT = 105

        fun loadImage(
            context: Context,
            url: String?,
            imageView: ImageView,
            imageUpdateGate: ImageUpdateGate? = null,
            onLoaded: (() -> Unit)? = null
        ) {
            // Drop any earlier load still bound to this view.
            val oldBinding = imageView.tag as? ImageLoadBinding
            if (oldBinding != null) {
                oldBinding.handle?.cancel()
                imageView.removeOnAttachStateChangeListener(oldBinding.attachListener)
            }
            val binding = ImageLoadBinding()
            imageView.tag = binding
            binding.attachListener = object : View.OnAttachStateChangeListener {
                // On reattach this restarts a request that detach cancelled. A binding that
                // already delivered is ignored by loadWithSize.
                override fun onViewAttachedToWindow(view: View) {
                    loadWithSize(imageView, binding, context, url, imageUpdateGate, onLoaded)
                }

                override fun onViewDetachedFromWindow(view: View) {
                    binding.handle?.cancel()
                    // Nulling the handle lets the guard in loadWithSize accept a new request
                    // later.
                    binding.handle = null
                }
            }
            imageView.addOnAttachStateChangeListener(binding.attachListener)
            // When detached, a posted check waits one queue turn. The attach listener also covers
            // later attachment, and if both paths run, the handle guard keeps it to a single
            // request.
            if (imageView.isAttachedToWindow) {
                loadWithSize(imageView, binding, context, url, imageUpdateGate, onLoaded)
            } else {
                imageView.post {
                    if (imageView.isAttachedToWindow) {
                        loadWithSize(imageView, binding, context, url, imageUpdateGate, onLoaded)
                    }
                }
            }
        }

        private fun loadWithSize(
            imageView: ImageView,
            binding: ImageLoadBinding,
            context: Context,
            url: String?,
            imageUpdateGate: ImageUpdateGate?,
            onLoaded: (() -> Unit)?
        ) {
            // Stops when another load has taken over the view, a request is already in flight, or
            // the bitmap was delivered.
            if (imageView.tag !== binding || binding.handle != null || binding.delivered) {
                return
            }
            // Uses the measured size if positive, else a positive layout-param size, else 0.
            // MATCH_PARENT and WRAP_CONTENT are negative, so they fall through. For example, width
            // 0 with layout width 124 gives 124; layout width -1 gives 0.
            val width = imageView.width.takeIf { it > 0 } ?: imageView.layoutParams?.width?.takeIf { it > 0 } ?: 0
            val height = imageView.height.takeIf { it > 0 } ?: imageView.layoutParams?.height?.takeIf { it > 0 } ?: 0
            binding.handle = MediaCache.loadBitmap(context, url, width, height) { bitmap ->
                imageView.post {
                    if (imageUpdateGate != null) {
                        // The swap runs inside the gate's block and rechecks, at that moment, that
                        // the view still has a parent and still carries this binding.
                        imageUpdateGate.run(imageView, imageView) {
                            if (imageView.parent != null && imageView.tag === binding) {
                                imageView.setImageBitmap(bitmap)
                                // Marking the binding delivered stops a later reattach from
                                // loading the same image again.
                                binding.delivered = true
                                onLoaded?.invoke()
                            }
                        }
                    } else {
                        // A newer loadImage call may have replaced the tag while the bitmap was in
                        // transit.
                        if (imageView.tag !== binding) {
                            return@post
                        }
                        imageView.setImageBitmap(bitmap)
                        binding.delivered = true
                        onLoaded?.invoke()
                    }
                }
            }
        }

        /**
         * Per-load state kept in the ImageView's tag: the attach listener to unregister, the
         * in-flight request to cancel, and whether the bitmap was already set.
         */
        private class ImageLoadBinding {
            lateinit var attachListener: View.OnAttachStateChangeListener
            var handle: MediaCache.RequestHandle? = null
            var delivered = false
        }
    }
}
