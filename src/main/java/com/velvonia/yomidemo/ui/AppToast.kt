/*
 * Shows short-lived text messages stacked in a vertical column centered over the activity's
 * content view. show() moves itself onto the main thread, finds or creates one tagged LinearLayout
 * inside android.R.id.content, adds a styled TextView for the message type and fades it in. A
 * delayed callback then fades it out, so each message lives DURATION_MS in total. All messages on
 * an activity share that container, which is removed when its last child leaves, so the next call
 * builds a new one.
 */
package com.velvonia.yomidemo.ui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object AppToast {
    private const val DURATION_MS = 3000L
    private const val ANIMATION_DURATION_MS = 250L
    /**
     * Fade-out starts at 3000 − 250 = 2750 ms, so it finishes exactly at the 3000 ms mark.
     */
    private const val EXIT_DELAY_MS = DURATION_MS - ANIMATION_DURATION_MS
    private const val CONTAINER_TAG = "app_toast_container"

    enum class Type {
        INFO,
        SUCCESS,
        ERROR,
    }

    fun show(context: Context, message: String, title: String? = null, type: Type = Type.INFO) {
        // Only an Activity has a window to draw into; any other Context ends the call with nothing
        // shown.
        val activity = context as? Activity ?: return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposts the same call to the main thread, where the check above then passes.
            activity.runOnUiThread { show(activity, message, title, type) }
            return
        }
        if (activity.isFinishing || activity.isDestroyed) return

        val root = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content) ?: return
        val container = findOrCreateContainer(activity, root)
        // A null or blank title leaves the message alone; title "Saved" with message "Done" gives
        // "Saved: Done".
        val textValue = title?.takeIf { it.isNotBlank() }?.let { "$it: $message" } ?: message
        val toastView = createToastView(activity, textValue, type)
        container.addView(
            toastView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // childCount is read before addView, so the first message gets no top margin and
                // each later one gets a gap above it.
                if (container.childCount > 0) topMargin = Ui.dp(activity, 8)
            },
        )
        // Starts transparent and shifted down, so the animation slides it up into place while it
        // fades in.
        toastView.alpha = 0f
        toastView.translationY = Ui.dp(activity, 8).toFloat()
        toastView.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(ANIMATION_DURATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
        toastView.postDelayed({ dismissToast(container, toastView) }, EXIT_DELAY_MS)
    }

    private fun findOrCreateContainer(activity: Activity, root: FrameLayout): LinearLayout {
        // Reusing the tagged container is what makes several messages stack instead of
        // overlapping.
        root.findViewWithTag<LinearLayout>(CONTAINER_TAG)?.let { return it }
        return LinearLayout(activity).apply {
            tag = CONTAINER_TAG
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The container takes no clicks or focus and is hidden from accessibility; each
            // message is announced on its own instead.
            isClickable = false
            isFocusable = false
            importantForAccessibility =
                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            root.addView(this, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
        }
    }

    private fun createToastView(context: Context, message: String, type: Type): TextView {
        val colors = colorsFor(type)
        return TextView(context).apply {
            text = message
            setTextColor(colors.textColor)
            textSize = 13f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            setIncludeFontPadding(false)
            // Keeps the text narrower than the screen by a fixed margin; longer text wraps, and
            // maxLines stops it after two lines.
            maxWidth = context.resources.displayMetrics.widthPixels - Ui.dp(context, 32)
            maxLines = 2
            background = roundedStroke(
                color = 0xF2141428.toInt(),
                radius = Ui.dp(context, 24).toFloat(),
                strokeColor = colors.strokeColor,
                strokeWidth = Ui.dp(context, 1),
            )
            setPadding(Ui.dp(context, 20), Ui.dp(context, 10), Ui.dp(context, 20), Ui.dp(context, 10))
            elevation = Ui.dp(context, 12).toFloat()
            isClickable = false
            isFocusable = false
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
            // A polite live region makes screen readers announce the text when it appears, without
            // interrupting current speech.
            accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    }

    private fun dismissToast(container: LinearLayout, toastView: android.view.View) {
        // A view that is no longer inside this container has nothing to fade out here.
        if (toastView.parent !== container) return
        toastView.animate()
            .alpha(0f)
            .setDuration(ANIMATION_DURATION_MS)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                container.removeView(toastView)
                // Dropping the empty container means the next show() starts a fresh one.
                if (container.childCount == 0) {
                    (container.parent as? ViewGroup)?.removeView(container)
                }
            }
            .start()
    }

    private fun colorsFor(type: Type): ToastColors {
        return when (type) {
            Type.SUCCESS -> ToastColors(0xFF34C759.toInt(), 0x5934C759)
            Type.ERROR -> ToastColors(0xFFFF4D4D.toInt(), 0x59FF4D4D)
            Type.INFO -> ToastColors(0xFFFF8C35.toInt(), 0x38FF6B00)
        }
    }

    private fun roundedStroke(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
        }
    }

    private data class ToastColors(
        val textColor: Int,
        val strokeColor: Int,
    )
}
