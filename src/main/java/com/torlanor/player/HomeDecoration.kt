/*
 * Draws a decorative background view with three layers in order: a soft radial glow, a dot grid,
 * and a gradient-filled angled band near the right edge. One Paint is shared across the layers.
 * Each shader is cleared after use so later shapes draw in a flat colour.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

class HomeDecoration(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Purely decorative, so screen readers skip it.
     */
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        paint.shader = RadialGradient(w * .62f, h * .48f, w * .75f,
            intArrayOf(0x20493417, 0), null, Shader.TileMode.CLAMP)
        // Resets the shader so the dots use the flat colour set next rather than the glow.
        canvas.drawRect(0f, 0f, w, h, paint); paint.shader = null
        paint.color = 0x135B626C; val d = 18 * resources.displayMetrics.density
        // Dots sit every 18 dp, starting half a step in from the top-left edges.
        var y = d / 2; while (y < h) { var x = d / 2; while (x < w) { canvas.drawCircle(x, y, 1.2f, paint); x += d }; y += d }
        val path = Path().apply {
            // Six points form a band bent outward at half height, running from the top edge to the
            // bottom edge.
            moveTo(w * .72f, 0f); lineTo(w * .94f, h * .52f); lineTo(w * .76f, h)
            lineTo(w * .80f, h); lineTo(w * .98f, h * .52f); lineTo(w * .76f, 0f); close()
        }
        paint.shader = LinearGradient(w * .72f, 0f, w, h,
            intArrayOf(0x125A4317, 0x70B48B33, 0x155A4317), null, Shader.TileMode.CLAMP)
        canvas.drawPath(path, paint); paint.shader = null
    }
}
