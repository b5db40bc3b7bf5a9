/*
 * Loading placeholder that sweeps a gradient band from left to right across a flat base color,
 * repeating every 1.3 s. The gradient is rebuilt on each size change, and each frame only shifts
 * its local matrix.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

internal class BannerSkeleton(context: Context) : View(context) {
    private val baseColor = 0xFF36363B.toInt()
    private val paint = Paint()
    private val transform = Matrix()
    private var gradient: LinearGradient? = null
    private var bandWidth = 0f

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // The band spans 60% of the width, and at least 1 px so the gradient never has zero
        // length.
        bandWidth = (width * 0.6f).coerceAtLeast(1f)
        val nextGradient = LinearGradient(
            0f,
            0f,
            bandWidth,
            0f,
            intArrayOf(baseColor, 0xFF626268.toInt(), baseColor),
            null,
            Shader.TileMode.CLAMP,
        )
        gradient = nextGradient
        paint.shader = nextGradient
    }

    override fun onDraw(canvas: Canvas) {
        val phase = (SystemClock.uptimeMillis() % 1_300L) / 1_300f
        // Phase 0 puts the band just off the left edge and phase 1 just off the right. For
        // example, width 500, band 300 and phase 0.5 give an offset of 100.
        transform.setTranslate((width.toFloat() + bandWidth) * phase - bandWidth, 0f)
        gradient?.setLocalMatrix(transform)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Requests frames only while actually visible, so a hidden skeleton stops animating until
        // it is drawn again.
        if (isShown && windowVisibility == View.VISIBLE) {
            postInvalidateOnAnimation()
        }
    }
}
