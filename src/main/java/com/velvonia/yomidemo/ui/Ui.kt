/*
 * Collects small helpers that build and style views in code, such as linear layouts, text views,
 * buttons, spacers, rounded or gradient backgrounds and layout params. Two window-level helpers
 * handle immersive fullscreen and padding for the display cutout. Sizes given in dp go through dp,
 * which converts them to pixels with rounding. The radius arguments of bg, bgStroke and gradient
 * are already expected in pixels. Each builder returns a new, unattached view that the caller adds
 * to a parent.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.velvonia.yomidemo.R

internal object Ui {
    /**
     * Paints both system bars black and hides them with sticky immersive flags, so a swipe only
     * reveals them briefly. From Android P it also lets the window extend into short-edge display
     * cutouts and adds LAYOUT_FULLSCREEN so content lays out under the status bar area. The window
     * attributes are reassigned only when the cutout mode actually changes.
     */
    fun enterFullscreen(window: Window) {
        val overlayColor = Color.BLACK
        window.statusBarColor = overlayColor
        window.navigationBarColor = overlayColor
        val decorViewFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            if (params.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = params
            }
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            @Suppress("DEPRECATION")
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        window.decorView.systemUiVisibility = decorViewFlags
    }

    // Adds the top display cutout inset to the view's original top padding.
    fun reserveTopDisplayCutout(root: View) {
        // The padding is captured once, so repeated inset passes add the cutout to the original
        // padding instead of stacking it. For example, a base of 16px with an 80px cutout stays at
        // 96px on every pass.
        val baseTop = root.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val cutoutTop = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top
            val desiredPaddingTop = baseTop + cutoutTop
            if (view.paddingTop != desiredPaddingTop) {
                view.setPadding(
                    view.paddingLeft,
                    desiredPaddingTop,
                    view.paddingRight,
                    view.paddingBottom
                )
            }
            // Passes on the insets with the cutout top already consumed, so child views are not
            // padded for it a second time.
            insets.inset(0, cutoutTop, 0, 0)
        }
        // Insets are only dispatched to attached views. A detached root therefore waits for
        // attachment, then removes its own listener so the request fires once.
        if (root.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(root)
        } else {
            root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    root.removeOnAttachStateChangeListener(this)
                    ViewCompat.requestApplyInsets(view)
                }

                override fun onViewDetachedFromWindow(view: View) = Unit
            })
        }
    }

    fun vertical(context: Context): LinearLayout {
        return LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    }

    fun horizontal(context: Context): LinearLayout {
        return LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    }

    /**
     * textSize treats sp as scaled pixels. bold swaps in DEFAULT_BOLD, and otherwise the view
     * keeps its default typeface.
     */
    fun text(context: Context, value: String, sp: Int, color: Int, bold: Boolean): TextView {
        return TextView(context).apply {
            text = value
            textSize = sp.toFloat()
            setTextColor(color)
            includeFontPadding = true
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
    }

    /**
     * Builds on text's 13sp bold style, adding 12dp by 8dp padding on an 18dp-rounded fill.
     */
    fun pill(context: Context, value: String, background: Int, color: Int): TextView {
        return text(context, value, 13, color, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
            this.background = bg(background, dp(context, 18).toFloat())
        }
    }

    /**
     * isAllCaps is false so the label keeps its given case. dangerButton reuses this builder and
     * only replaces the background.
     */
    fun primaryButton(context: Context, label: String): Button {
        return Button(context).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            background = bg(0xFF2663FF.toInt(), dp(context, 8).toFloat())
        }
    }

    fun dangerButton(context: Context, label: String): Button {
        return primaryButton(context, label).apply {
            background = bg(0xFFE64B4B.toInt(), dp(context, 8).toFloat())
        }
    }

    /**
     * The width is 1px and the height is in dp. Because the params are preset on the view,
     * addView(space) with no params uses them, which is how the dialog adds its vertical gaps.
     */
    fun space(context: Context, height: Int): Space {
        return Space(context).apply {
            layoutParams = LinearLayout.LayoutParams(1, dp(context, height)) }
    }

    /**
     * Both sizes are in dp. The dialog passes (10, 1) to get a horizontal gap between its buttons.
     */
    fun space(context: Context, width: Int, height: Int): Space {
        return Space(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(context, width), dp(context, height)) }
    }

    fun bg(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
    }

    // The radius is already in pixels, as Ui.dp returns it.
    fun bg(color: Int, radius: Int): GradientDrawable = bg(color, radius.toFloat())

    /**
     * Unlike bg, this skips the stroke when strokeWidth is 0 or negative.
     */
    fun bgStroke(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }
    }

    fun gradient(start: Int, end: Int, radius: Float): GradientDrawable {
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply {
            cornerRadius = radius
        }
    }

    /**
     * Adds 0.5 before truncating, so non-negative values round to the nearest pixel. For example,
     * 22dp at density 2.625 is 57.75 + 0.5 = 58.25, which becomes 58px.
     */
    fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun matchFrame(): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    fun matchWidth(height: Int): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    /**
     * Layers three children in a FrameLayout. First comes a full-size centered title whose 52dp
     * side padding keeps it clear of the back button (8dp margin + 40dp). Then come a 1dp bottom
     * divider and the back button at the start edge. The button is added last, so it draws on top
     * of the title and receives the taps.
     */
    fun myPageHeader(context: Context, title: String, onBack: () -> Unit): FrameLayout {
        return FrameLayout(context).apply {
            setBackgroundColor(0xF70D0D1A.toInt())
            addView(
                text(context, title, 16, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(context, 52), 0, dp(context, 52), 0)
                },
                matchFrame()
            )
            addView(
                View(context).apply { setBackgroundColor(0x12FFFFFF) },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(context, 1),
                    Gravity.BOTTOM
                )
            )
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_my_back)
                    scaleType = ImageView.ScaleType.CENTER
                    contentDescription = "Back"
                    setOnClickListener { onBack() }
                },
                FrameLayout.LayoutParams(dp(context, 40), dp(context, 40), Gravity.CENTER_VERTICAL or Gravity.START)
                    .apply { marginStart = dp(context, 8) }
            )
        }
    }
}
