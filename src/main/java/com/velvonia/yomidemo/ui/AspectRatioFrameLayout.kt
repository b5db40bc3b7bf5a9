/*
 * Frame layout whose height follows its width: any positive width forces an exact height of width
 * × heightRatio, at least 1 px. A zero width keeps the parent's height spec.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.widget.FrameLayout

internal class AspectRatioFrameLayout(
    context: Context,
    private val heightRatio: Float,
) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        if (width > 0) {
            // Width 1080 with ratio 0.5 gives 540.
            val height = (width * heightRatio).toInt().coerceAtLeast(1)
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
