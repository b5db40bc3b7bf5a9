/*
 * Builds and shows a full-screen modal popup with a poster image, a learn-more button, a
 * don't-show-again checkbox and a round close control, then reports the user's choice through
 * onAction. All sizes come from the screen container's current dimensions, so an unmeasured
 * container collapses the poster to 1 px wide. Poster taps, the button, the close control and back
 * all go through the local close function, which fades the backdrop out and only then dismisses
 * the dialog and calls onAction. On show, the backdrop fades in while the content grows from 90%
 * to full scale.
 */
package com.velvonia.yomidemo.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import com.velvonia.yomidemo.R

object ActivityPopupDialog {
    /**
     * Shared by the entrance fade and scale and by the exit fade.
     */
    private const val ANIMATION_MS = 200L

    fun show(
        activity: Activity,
        screen: FrameLayout,
        poster: Bitmap,
        activityName: String,
        onAction: (learnMore: Boolean, dontShowAgain: Boolean) -> Unit
    ): ComponentDialog {
        val dialog = ComponentDialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Taps on the dim area do nothing; only the controls and back close the popup.
            setCanceledOnTouchOutside(false)
        }
        val backdrop = FrameLayout(activity).apply {
            // Semi-transparent black; starts invisible so the entrance animation can fade it in.
            setBackgroundColor(0x99000000.toInt())
            alpha = 0f
        }
        val content = Ui.vertical(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            scaleX = 0.9f
            scaleY = 0.9f
        }
        val dontShowAgain = CheckBox(activity).apply {
            setText(R.string.activity_dont_show_again)
            setTextColor(Color.WHITE)
            textSize = 14f
            minHeight = Ui.dp(activity, 32)
            buttonTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(0xFFFF7A12.toInt(), Color.WHITE)
            )
        }
        // Guards against running the close animation more than once.
        var closing = false

        // The checkbox is read when closing starts, not when the fade ends. onAction runs only if
        // the dialog is still showing after the fade, so a dialog dismissed another way meanwhile
        // reports nothing.
        fun close(learnMore: Boolean) {
            if (closing) return
            closing = true
            val dontShow = dontShowAgain.isChecked
            backdrop.animate().alpha(0f).setDuration(ANIMATION_MS).withEndAction {
                if (dialog.isShowing) {
                    dialog.dismiss()
                    onAction(learnMore, dontShow)
                }
            }.start()
        }

        // Height left for the poster after top padding and 176dp kept for the controls below it,
        // floored at 1.
        val availableImageHeight = (
            screen.height - screen.paddingTop - Ui.dp(activity, 176)
            ).coerceAtLeast(1)
        // Takes the smaller of 72% of the screen width and the 3:4 width that fits the available
        // height. Example: a 1080x2000 screen with no padding at density 2 leaves 1648 px, whose
        // 3/4 is 1236, so the width is 777 and the poster 1036 tall.
        val imageWidth = minOf(
            (screen.width * 0.72f).toInt(),
            availableImageHeight * 3 / 4
        ).coerceAtLeast(1)
        val image = ImageView(activity).apply {
            contentDescription = activityName
            setImageBitmap(poster)
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = Ui.bg(Color.BLACK, Ui.dp(activity, 12))
            // Makes the cropped bitmap take the rounded corners of the black background.
            clipToOutline = true
            setOnClickListener { close(learnMore = true) }
        }
        // Height is width times 4/3, a 3:4 portrait box; the column is imageWidth wide (see the
        // backdrop layout), so matchWidth fills exactly that.
        content.addView(
            image,
            Ui.matchWidth(imageWidth * 4 / 3)
        )
        content.addView(Ui.space(activity, 16))

        val learnMore = Ui.primaryButton(activity, activity.getString(R.string.activity_learn_more))
            .apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0xFFFF8C00.toInt(), 0xFFFF4500.toInt())
                ).apply { cornerRadius = Ui.dp(activity, 50).toFloat() }
                setOnClickListener { close(learnMore = true) }
            }
        content.addView(
            learnMore,
            Ui.matchWidth(Ui.dp(activity, 44))
        )
        content.addView(Ui.space(activity, 12))
        content.addView(
            dontShowAgain,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        content.addView(Ui.space(activity, 20))

        val cancelButtonWidth = Ui.dp(activity, 32)
        // A white-outlined circle, since the stroke radius is half the square 32dp size.
        val cancel = Ui.text(activity, "\u00d7", 22, Color.WHITE, false).apply {
            contentDescription = activity.getString(R.string.activity_close)
            includeFontPadding = false
            gravity = Gravity.CENTER
            background = Ui.bgStroke(
                Color.TRANSPARENT,
                cancelButtonWidth / 2f,
                Color.WHITE,
                Ui.dp(activity, 1)
            )
            setOnClickListener { close(learnMore = false) }
        }
        content.addView(
            cancel,
            LinearLayout.LayoutParams(cancelButtonWidth, cancelButtonWidth)
        )
        // Fixing the column at imageWidth keeps the button and the poster the same width.
        backdrop.addView(content, FrameLayout.LayoutParams(
            imageWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        dialog.setContentView(backdrop)
        dialog.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = close(learnMore = false)
        })
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The window is non-focusable while show attaches it; the flag is cleared once
            // full-screen setup below is done.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            setWindowAnimations(0)
        }
        dialog.show()
        dialog.window?.apply {
            // Applied after show so the window covers the whole screen.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            Ui.enterFullscreen(this)
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        backdrop.animate().alpha(1f).setDuration(ANIMATION_MS).start()
        content.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_MS).start()
        return dialog
    }
}
