/*
 * Builds a centered, dimmed confirmation dialog for a product purchase entirely in code and shows
 * it right away. show stacks a title, the coin amount from ProductsMgr.rechargeAmount, a coin icon
 * and a formatted price into one vertical card. Below them sit a Cancel and a Confirm button that
 * share a row equally. Both buttons dismiss the dialog, but only Confirm then calls onConfirm. The
 * private helpers supply the button styles, the number and price formatting and the card
 * background.
 */
package com.velvonia.yomidemo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.ProductsMgr
import org.torvavik.ProductInfo
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.min

/**
 * Builds the recharge confirmation dialog in code. BORDER_COLOR has alpha 0x1f, so it is mostly
 * transparent.
 */
internal object PurchaseConfirmDialog {
    /**
     * Used for the coin amount text and as the start color of the Confirm button gradient, with
     * PRIMARY_LIGHT_COLOR as its end color.
     */
    private const val PRIMARY_COLOR = 0xFFFF6B00.toInt()
    private const val PRIMARY_LIGHT_COLOR = 0xFFFF8C35.toInt()
    /**
     * CARD_COLOR fills the card background and INPUT_COLOR fills the Cancel button.
     */
    private const val CARD_COLOR = 0xFF181828.toInt()
    private const val INPUT_COLOR = 0xFF1E1E32.toInt()
    private const val BORDER_COLOR = 0x1fffffff
    private const val SECONDARY_TEXT_COLOR = 0xFF9999BB.toInt()

    /**
     * Returns the dialog after it is already showing, so the caller can keep it to dismiss it
     * later. onConfirm runs only from the Confirm click, after dismiss. Cancel and outside touches
     * close the dialog without calling it.
     */
    fun show(context: Context, product: ProductInfo, onConfirm: () -> Unit): Dialog {
        val dialog = Dialog(context)
        val content = Ui.vertical(context).apply {
            setPadding(Ui.dp(context, 24), Ui.dp(context, 24), Ui.dp(context, 24), Ui.dp(context, 24))
            background = roundedStroke(CARD_COLOR, Ui.dp(context, 16).toFloat(), BORDER_COLOR, Ui.dp(context, 1))
        }
        content.addView(
            Ui.text(context, "Confirm Recharge", 17, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
            },
            Ui.matchWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        content.addView(Ui.space(context, 10))
        // Groups digits with US separators, so an amount of 12000 shows as "+12,000".
        content.addView(
            Ui.text(
                context,
                "+${formatCoins(ProductsMgr.rechargeAmount(product))}",
                20,
                PRIMARY_COLOR,
                true
            ).apply { gravity = Gravity.CENTER },
            Ui.matchWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        content.addView(Ui.space(context, 3))
        content.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_purchase_coin)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                contentDescription = "Coins"
            },
            LinearLayout.LayoutParams(Ui.dp(context, 22), Ui.dp(context, 22)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
        content.addView(Ui.space(context, 3))
        content.addView(
            Ui.text(context, formatPrice(product), 14, SECONDARY_TEXT_COLOR, false).apply {
                gravity = Gravity.CENTER
            },
            Ui.matchWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        content.addView(Ui.space(context, 20))
        val buttons = Ui.horizontal(context)
        val cancel = actionButton(context, "Cancel", false)
        cancel.setOnClickListener { dialog.dismiss() }
        // Both buttons use width 0 with weight 1, so they split the row's width evenly around the
        // 10dp gap.
        buttons.addView(cancel, LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1f))
        buttons.addView(Ui.space(context, 10, 1))
        val confirm = actionButton(context, "Confirm", true)
        confirm.setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        buttons.addView(confirm, LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1f))
        content.addView(buttons, Ui.matchWidth(Ui.dp(context, 44)))

        dialog.setContentView(content)
        // An outside touch cancels the dialog and never reaches onConfirm.
        dialog.setCanceledOnTouchOutside(true)
        // Shown unfocusable first; focus is restored once the window flags are applied.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.show()
        // The transparent window background lets the card's rounded corners show over the 0.8 dim.
        // The immersive flags keep the system bars hidden while the dialog is up.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.8f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            setGravity(Gravity.CENTER)
            // The width is 300dp, capped at the screen width minus 48dp. For example, at density 2
            // on a 540px-wide screen it is min(600, 540 - 96) = 444px.
            val horizontalMargin = Ui.dp(context, 48)
            val maxWidth = context.resources.displayMetrics.widthPixels - horizontalMargin
            setLayout(min(Ui.dp(context, 300), maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return dialog
    }

    /**
     * confirm picks between the white-on-gradient style and the muted style on a flat INPUT_COLOR
     * fill. Both styles use 8dp corners.
     */
    private fun actionButton(context: Context, label: String, confirm: Boolean): TextView {
        return TextView(context).apply {
            text = label
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(if (confirm) Color.WHITE else SECONDARY_TEXT_COLOR)
            background = if (confirm) {
                GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(PRIMARY_COLOR, PRIMARY_LIGHT_COLOR)
                ).apply { cornerRadius = Ui.dp(context, 8).toFloat() }
            } else {
                Ui.bg(INPUT_COLOR, Ui.dp(context, 8).toFloat())
            }
        }
    }

    private fun formatCoins(amount: Int): String =
        NumberFormat.getIntegerInstance(Locale.US).format(amount)

    private fun formatPrice(product: ProductInfo): String {
        // A null or blank currency falls back to USD.
        val currency = product.currency?.trim().orEmpty().ifEmpty { "USD" }
        // Locale.US keeps a dot as the decimal separator on every device.
        val amount = String.format(Locale.US, "%.2f", product.price)
        // USD gets a leading dollar sign, so a price of 4.99 shows as "$4.99 USD". Other codes
        // follow the amount, as in "4.99 EUR".
        return if (currency.equals("USD", ignoreCase = true)) "$$amount USD" else "$amount $currency"
    }

    /**
     * Unlike Ui.bgStroke, this always applies the stroke, even at width 0.
     */
    private fun roundedStroke(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
        }
    }
}
