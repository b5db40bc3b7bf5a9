/*
 * Lays its children out left to right and starts a new row when the next child would pass the
 * right padding. horizontalGap and verticalGap are in pixels, between children of a row and
 * between rows. The measured height covers every row plus the padding, so a popup can size to it.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup

internal class SearchTagFlowLayout(
    context: Context,
    private val horizontalGap: Int,
    private val verticalGap: Int,
) : ViewGroup(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // An unspecified width never wraps, so all children stay on one row.
        val maxRight = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            MeasureSpec.getSize(widthMeasureSpec) - paddingRight
        }
        var widest = paddingLeft
        val bottom = placeChildren(maxRight) { child, left, _ -> widest = maxOf(widest, left + child.measuredWidth) }
        setMeasuredDimension(
            resolveSize(widest + paddingRight, widthMeasureSpec),
            resolveSize(bottom + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        placeChildren(r - l - paddingRight) { child, left, top ->
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    /**
     * Walks the visible children in order and hands each its left and top. A child that does not
     * fit goes to a new row, unless it is first in its row. Returns the bottom of the last row.
     * Example: width 300, gap 8 and chips 120 wide give two per row (120 + 8 + 120 = 248).
     */
    private fun placeChildren(maxRight: Int, place: (View, Int, Int) -> Unit): Int {
        var left = paddingLeft
        var top = paddingTop
        var rowHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == View.GONE) continue
            if (left > paddingLeft && left + child.measuredWidth > maxRight) {
                left = paddingLeft
                top += rowHeight + verticalGap
                rowHeight = 0
            }
            place(child, left, top)
            left += child.measuredWidth + horizontalGap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        return top + rowHeight
    }
}
