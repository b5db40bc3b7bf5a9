/*
 * Fills its bounds with a rounded rectangle and draws a comet-like stroke moving clockwise along
 * the inset border: a solid accent head that pales and fades into a transparent tail. As an
 * Animatable it schedules itself as a Runnable every 16 ms, and each run turns the elapsed time
 * into a loop phase and invalidates. draw maps that phase to a distance along the border path
 * measured with PathMeasure. The border is drawn even when stopped, at the last phase.
 */
package com.velvonia.yomidemo.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.roundToInt

/**
 * Colors are ARGB ints; cornerRadius and strokeWidth are in pixels.
 */
internal class AnimatedSelectionBorderDrawable(
    private val fillColor: Int,
    private val accentColor: Int,
    private val cornerRadius: Float,
    private val strokeWidth: Int
) : Drawable(), Animatable, Runnable {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = fillColor
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
        strokeJoin = Paint.Join.ROUND
        strokeWidth = this@AnimatedSelectionBorderDrawable.strokeWidth.toFloat()
    }
    /**
     * Reused across frames so draw allocates no paths or rects.
     */
    private val borderPath = Path()
    private val segmentPath = Path()
    private val pathMeasure = PathMeasure()
    private val rect = RectF()

    private var running = false
    private var startTimeMs = 0L
    /**
     * Fraction of one loop, from 0 up to but not including 1.
     */
    private var phase = 0f

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        rect.set(bounds)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)

        // Insetting by half the stroke keeps the stroke inside the bounds.
        rect.inset(strokeWidth / 2f, strokeWidth / 2f)
        borderPath.reset()
        borderPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        pathMeasure.setPath(borderPath, true)
        val length = pathMeasure.length
        // The negated test also rejects a NaN length.
        if (!(length > 0f)) return

        // Head position. Each of the 96 pieces trails it by index segment lengths and overlaps its
        // neighbour by 0.04 of a segment to hide seams. Example: length 960, phase 0.5 gives head
        // 480; index 0 covers 469.6 to 480. Drawing from index 95 down puts the head on top.
        val start = phase * length
        val segments = 96
        val segmentLength = length / segments
        for (index in segments - 1 downTo 0) {
            val segmentStart = start - (index + 1.04f) * segmentLength
            val segmentEnd = start - index * segmentLength
            // 0 at the head, 1 at the far tail end. Alpha is 255 times (1 - position) squared, so
            // index 48 of 95 gets about 62.
            val position = index.toFloat() / (segments - 1)
            val tail = 1f - position
            strokePaint.color = blendColors(accentColor, lighten(accentColor, 0.58f), position)
            strokePaint.alpha = (255f * tail * tail).roundToInt().coerceIn(0, 255)
            drawMeasuredSegment(segmentStart, segmentEnd, length, canvas)
        }
        strokePaint.alpha = 255
    }

    private fun drawMeasuredSegment(
        segmentStart: Float,
        segmentEnd: Float,
        length: Float,
        canvas: Canvas
    ) {
        // Wraps both ends into [0, length); a piece crossing 0 is split in two. Example: length
        // 100, ends -5 and 3 draw 95 to 100 and 0 to 3.
        val start = segmentStart.mod(length)
        val end = segmentEnd.mod(length)
        if (end < start) {
            drawSegment(start, length, canvas)
            drawSegment(0f, end, canvas)
        } else {
            drawSegment(start, end, canvas)
        }
    }

    private fun drawSegment(
        start: Float,
        end: Float,
        canvas: Canvas
    ) {
        segmentPath.reset()
        pathMeasure.getSegment(start, end, segmentPath, true)
        canvas.drawPath(segmentPath, strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        // Only the fill honours setAlpha; the stroke alpha is set for each piece in draw.
        fillPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun start() {
        // Repeat calls are ignored; a fresh start resets the phase to 0.
        if (running) return
        startTimeMs = SystemClock.uptimeMillis()
        phase = 0f
        running = true
        invalidateSelf()
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY_MS)
    }

    override fun stop() {
        running = false
        unscheduleSelf(this)
    }

    override fun isRunning(): Boolean = running

    override fun run() {
        if (!running) return
        val elapsed = SystemClock.uptimeMillis() - startTimeMs
        // Example: 2700 ms elapsed gives 900 of 1800, phase 0.5.
        phase = (elapsed % LOOP_DURATION_MS) / LOOP_DURATION_MS.toFloat()
        invalidateSelf()
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY_MS)
    }

    private fun Float.mod(other: Float): Float {
        // Unlike %, the result is never negative for a positive other.
        var result = this % other
        if (result < 0f) result += other
        return result
    }

    /**
     * Linear blend of each ARGB channel, with the fraction clamped to 0..1.
     */
    private fun blendColors(start: Int, end: Int, fraction: Float): Int {
        val clamped = fraction.coerceIn(0f, 1f)
        val alpha = Color.alpha(start) + (Color.alpha(end) - Color.alpha(start)) * clamped
        val red = Color.red(start) + (Color.red(end) - Color.red(start)) * clamped
        val green = Color.green(start) + (Color.green(end) - Color.green(start)) * clamped
        val blue = Color.blue(start) + (Color.blue(end) - Color.blue(start)) * clamped
        return Color.argb(alpha.roundToInt(), red.roundToInt(), green.roundToInt(), blue.roundToInt())
    }

    /**
     * Moves each channel toward 255 by amount and returns an opaque color; red 100 at 0.58 becomes
     * 190.
     */
    private fun lighten(color: Int, amount: Float): Int =
        Color.rgb(
            (Color.red(color) + (255 - Color.red(color)) * amount).roundToInt().coerceIn(0, 255),
            (Color.green(color) + (255 - Color.green(color)) * amount).roundToInt().coerceIn(0, 255),
            (Color.blue(color) + (255 - Color.blue(color)) * amount).roundToInt().coerceIn(0, 255)
        )

    @Suppress("UNUSED")
    private fun darken(color: Int, amount: Float): Int =
        Color.rgb(
            (Color.red(color) * amount).roundToInt().coerceIn(0, 255),
            (Color.green(color) * amount).roundToInt().coerceIn(0, 255),
            (Color.blue(color) * amount).roundToInt().coerceIn(0, 255)
        )

    private companion object {
        const val LOOP_DURATION_MS = 1_800L
        const val FRAME_DELAY_MS = 16L
    }
}
