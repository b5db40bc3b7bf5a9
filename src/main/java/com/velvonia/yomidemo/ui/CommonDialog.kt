/*
 * Builds and shows a dark, rounded AlertDialog around a caller-supplied content view, with a title
 * bar, a divider and a row of one or two buttons. show assembles the view tree, marks the window
 * not focusable and then shows it. keepFullscreen and applyVisualCenterPosition run right after
 * show and again from the show listener, which also sizes the window. keepFullscreen hides the
 * system bars first and only then clears the not-focusable flag.
 */
package com.velvonia.yomidemo.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

object CommonDialog {

    /**
     * Returns the dialog already shown. Both buttons dismiss it before running their callback.
     * Cancelling with the back key or an outside tap is allowed only when cancelable is true, and
     * runs neither onConfirm nor onCancel.
     */
    fun show(
        context: Context,
        title: String,
        content: View,
        confirmText: String = "Confirm",
        cancelText: String = "Cancel",
        showCancel: Boolean = true,
        cancelable: Boolean = true,
        onConfirm: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context).create()
        val root = Ui.vertical(context).apply {
            background = roundedStroke(0xFF171729.toInt(), Ui.dp(context, 8).toFloat(), 0xFF33324A.toInt(), Ui.dp(context, 1))
        }
        root.addView(FrameLayout(context).apply {
            setPadding(Ui.dp(context, 11), Ui.dp(context, 4), Ui.dp(context, 11), Ui.dp(context, 4))
            addView(Ui.text(context, title, 14, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
            }, Ui.matchFrame())
        }, Ui.matchWidth(Ui.dp(context, 39)))

        root.addView(View(context).apply {
            setBackgroundColor(0xFF2B2B40.toInt())
        }, Ui.matchWidth(Ui.dp(context, 1)))

        // Zero height with weight 1 gives the content whatever height is left after the 39 dp
        // title, 1 dp divider and 53 dp button row.
        root.addView(FrameLayout(context).apply {
            setPadding(Ui.dp(context, 20), Ui.dp(context, 18), Ui.dp(context, 20), Ui.dp(context, 18))
            addView(content, Ui.matchFrame())
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(Ui.horizontal(context).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(context, 20), 0, Ui.dp(context, 20), Ui.dp(context, 16))
            if (showCancel) {
                addView(dialogButton(context, cancelText, 0xFF5A5A68.toInt()).apply {
                    setOnClickListener {
                        dialog.dismiss()
                        onCancel?.invoke()
                    }
                }, LinearLayout.LayoutParams(0, Ui.dp(context, 37), 1f))
                // Only added with the cancel button, so a lone confirm button spans the whole row.
                addView(Ui.space(context, 12, 1))
            }
            addView(dialogButton(context, confirmText, 0xFFFF7A12.toInt()).apply {
                setOnClickListener {
                    dialog.dismiss()
                    onConfirm?.invoke()
                }
            }, LinearLayout.LayoutParams(0, Ui.dp(context, 37), 1f))
        }, Ui.matchWidth(Ui.dp(context, 53)))

        dialog.setView(root)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(cancelable)
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.setOnShowListener {
            keepFullscreen(dialog)
            // Width is 92% of the screen, e.g. 993 px on a 1080 px wide display; height is fixed
            // at 320 dp.
            dialog.window?.setLayout(
                (context.resources.displayMetrics.widthPixels * 0.92f).toInt(),
                Ui.dp(context, 320)
            )
            applyVisualCenterPosition(context, dialog)
        }
        dialog.show()
        keepFullscreen(dialog)
        applyVisualCenterPosition(context, dialog)
        return dialog
    }

    /**
     * Makes the window background transparent so only the rounded root drawable shows, and hides
     * the status and navigation bars in sticky immersive mode. Does nothing when the dialog has no
     * window.
     */
    private fun keepFullscreen(dialog: AlertDialog) {
        val window = dialog.window ?: return
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    private fun applyVisualCenterPosition(context: Context, dialog: AlertDialog) {
        val window = dialog.window ?: return
        applyWindowCenter(window, context)
        // Sets the position now and again from a task posted to the decor view, overwriting any
        // change made to the attributes in between.
        window.decorView.post {
            applyWindowCenter(window, context)
        }
    }

    private fun applyWindowCenter(
        window: Window,
        context: Context
    ) {
        val params = window.attributes
        params.gravity = Gravity.CENTER
        // With centered gravity, y shifts the window by 12% of the screen height, e.g. 240 px on a
        // 2000 px tall screen.
        params.y = (context.resources.displayMetrics.heightPixels * VISUAL_CENTER_OFFSET_RATIO).toInt()
        window.attributes = params
    }

    private fun dialogButton(context: Context, label: String, color: Int): Button {
        return Button(context).apply {
            text = label
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = Ui.bg(color, Ui.dp(context, 6))
        }
    }

    private const val VISUAL_CENTER_OFFSET_RATIO = 0.12f

    private fun roundedStroke(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
        }
}
