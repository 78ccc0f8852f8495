/*
 * Draws a custom clickable home-screen tile entirely on a Canvas, in one of three layouts chosen
 * by the compact and folder flags: a small two-line row, a folder card with wrapped text, or a
 * large card with a centred icon and label. onDraw paints a gradient rounded background, then a
 * border, then a stroked icon from drawIcon, then the text for the chosen layout. One Paint
 * instance is shared by onDraw and drawIcon, so each step resets the style, shader, colour and
 * size it needs. Focus and press changes call invalidate, because the active highlight is computed
 * only inside onDraw.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.max
import kotlin.math.min

/**
 * The action lambda runs on every click; label doubles as the content description and, in the
 * non-compact layouts, as the visible text.
 */
class HomeTile(
    context: Context,
    private val label: String,
    private val symbol: String,
    private val compact: Boolean = false,
    private val folder: Boolean = false,
    action: () -> Unit
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Screen density is read once, so dp converts density-independent values to pixels, e.g.
     * dp(10f) is 20 px at density 2.
     */
    private val d = resources.displayMetrics.density
    private fun dp(value: Float) = value * d

    init {
        // Only folder tiles on API 26 or later pass the label to NewerApi.tooltip; the other
        // layouts skip this call.
        if (folder && Build.VERSION.SDK_INT >= 26) NewerApi.tooltip(this, label)
        isClickable = true
        isFocusable = true
        contentDescription = label
        setOnClickListener { action() }
        // onDraw reads isFocused, so without this redraw a focus change would not appear until
        // some other redraw happened.
        setOnFocusChangeListener { _, _ -> invalidate() }
    }

    /**
     * Pressed state feeds the same active highlight as focus, so each change forces a redraw.
     */
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        invalidate()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reporting the Button class name lets accessibility services announce the tile as a
        // button instead of a plain view.
        info.className = "android.widget.Button"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val active = isFocused || isPressed
        // The 2dp inset keeps the border inside the view: a stroke is centred on the edge, so the
        // thickest 2.5dp border reaches 1.25dp outward.
        val r = RectF(dp(2f), dp(2f), width - dp(2f), height - dp(2f))
        val radius = dp(10f)
        paint.style = Paint.Style.FILL
        // Compact tiles always use the same fill whatever the active state; for the other layouts,
        // active swaps in a two-colour gradient.
        paint.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), if (compact) intArrayOf(0xEE321B49.toInt(), 0xEE24113A.toInt()) else if (active) intArrayOf(0xFF675022.toInt(), 0xFFB08A36.toInt()) else intArrayOf(0xFF45265C.toInt(), 0xFF321B49.toInt(), 0xFF58316F.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(r, radius, radius, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = if (active) dp(2.5f) else dp(1f)
        paint.color = if (active) 0xFFFFDD8B.toInt() else if (compact) 0xFF75613B.toInt() else 0xFFAA8742.toInt()
        canvas.drawRoundRect(r, radius, radius, paint)
        paint.style = Paint.Style.FILL
        // For the large layout with width 200, height 240 and density 2, the size is min(80,
        // min(84, 148)) = 80 px.
        val iconSize = if (compact) dp(23f) else if (folder) min(width * .25f, dp(22f)) else min(width * .40f, min(height * .35f, dp(74f)))
        val cx = if (compact) dp(25f) else width / 2f
        val cy = if (compact) height / 2f else if (folder) height * .21f else height * .37f
        canvas.save()
        canvas.translate(cx - iconSize / 2f, cy - iconSize / 2f)
        // drawIcon works in a 100 by 100 unit box, so this scale maps that box onto iconSize
        // pixels centred on (cx, cy).
        canvas.scale(iconSize / 100f, iconSize / 100f)
        drawIcon(canvas)
        canvas.restore()
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        if (compact) {
            paint.textSize = dp(11f)
            paint.textAlign = Paint.Align.LEFT
            // Compact tiles ignore label and take fixed two-line text from symbol, and any
            // unlisted symbol falls back to the last pair.
            val lines = when (symbol) {
                "speed" -> listOf("Test de", "vitesse")
                "sports" -> listOf("Calendrier", "sports")
                "wallpaper" -> listOf("Fond", "d’écran")
                else -> listOf("Signaler", "un souci")
            }
            val x = dp(46f)
            // The first baseline sits 2dp above the vertical centre and the second 14dp below it,
            // so the two lines straddle the middle.
            val first = height / 2f - dp(2f)
            lines.forEachIndexed { index, text -> canvas.drawText(text, x, first + index * dp(14f), paint) }
        } else if (folder) {
            val textPaint = TextPaint(paint)
            textPaint.textSize = dp(11f)
            textPaint.textAlign = Paint.Align.LEFT
            val textWidth = max(1, (width - dp(16f)).toInt())
            val longestWord = label.split(Regex("\\s+")).maxOfOrNull { textPaint.measureText(it) } ?: 0f
            // Shrinks the text so the longest single word fits on one line, with a 9dp floor. For
            // example, a 100 px width, a 130 px word and a 22 px size give 22*100/130*0.97 ≈ 16.4,
            // raised to 18 px at density 2.
            if (longestWord > textWidth) textPaint.textSize = maxOf(dp(9f), textPaint.textSize * textWidth / longestWord * .97f)
            // On API 23 and later the builder caps the text at three ellipsized lines. Older
            // versions first ellipsize it to about 2.5 line widths and set no line limit, relying
            // on the clip below.
            val layout = if (Build.VERSION.SDK_INT >= 23) StaticLayout.Builder.obtain(label, 0, label.length, textPaint, textWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END).setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).build() else @Suppress("DEPRECATION") StaticLayout(TextUtils.ellipsize(label, textPaint, textWidth * 2.5f, TextUtils.TruncateAt.END), textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
            canvas.save()
            canvas.translate(dp(8f), height * .37f)
            // Clips to three line heights so any text past the third line is not drawn over the
            // lower part of the tile.
            canvas.clipRect(0f, 0f, textWidth.toFloat(), textPaint.fontSpacing * 3f)
            layout.draw(canvas)
            canvas.restore()
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = dp(9f)
            paint.color = 0xFFD9C8A2.toInt()
            canvas.drawText("OUVRIR", width / 2f, height * .93f, paint)
        } else {
            paint.textAlign = Paint.Align.CENTER
            // The label size is scaled with width but capped at 20dp, so wide tiles do not get
            // oversized text.
            paint.textSize = min(dp(20f), width * .115f)
            canvas.drawText(label, width / 2f, height * .75f, paint)
            paint.color = 0xFFD9C8A2.toInt()
            paint.textSize = dp(10f)
            paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            canvas.drawText("OUVRIR", width / 2f, height * .87f, paint)
        }
    }

    /**
     * Strokes one of several fixed outline icons in 0..100 units, depending on symbol; an unknown
     * symbol draws nothing. It changes the shared paint's colour, width, caps and joins, and these
     * stay set after it returns.
     */
    private fun drawIcon(canvas: Canvas) {
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        // This width is in icon units, so after scaling it becomes 4.5 * iconSize / 100 px, e.g.
        // 3.6 px for an 80 px icon.
        paint.strokeWidth = 4.5f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        when (symbol) {
            "live" -> {
                canvas.drawRoundRect(RectF(8f, 23f, 92f, 82f), 8f, 8f, paint)
                canvas.drawPath(Path().apply { moveTo(29f, 7f); lineTo(50f, 23f); lineTo(71f, 7f) }, paint)
                canvas.drawRoundRect(RectF(20f, 35f, 80f, 70f), 8f, 8f, paint)
                canvas.drawPath(Path().apply { moveTo(44f, 44f); lineTo(44f, 62f); lineTo(61f, 53f); lineTo(44f, 44f) }, paint)
                canvas.drawLine(37f, 91f, 63f, 91f, paint)
            }
            "movie" -> {
                canvas.drawRoundRect(RectF(9f, 31f, 91f, 86f), 8f, 8f, paint)
                canvas.drawPath(Path().apply { moveTo(9f, 31f); lineTo(7f, 16f); lineTo(85f, 5f); lineTo(89f, 23f); lineTo(9f, 35f) }, paint)
                canvas.drawLine(25f, 14f, 37f, 29f, paint)
                canvas.drawLine(49f, 10f, 61f, 26f, paint)
                canvas.drawLine(73f, 7f, 85f, 22f, paint)
                canvas.drawPath(Path().apply { moveTo(43f, 47f); lineTo(43f, 71f); lineTo(62f, 59f); lineTo(43f, 47f) }, paint)
            }
            "replay" -> {
                // A 298-degree sweep from -55 degrees leaves a 62-degree gap near the top-right of
                // the ring.
                canvas.drawArc(RectF(10f, 10f, 90f, 90f), -55f, 298f, false, paint)
                canvas.drawPath(Path().apply { moveTo(13f, 15f); lineTo(12f, 35f); lineTo(32f, 32f) }, paint)
                canvas.drawPath(Path().apply { moveTo(43f, 32f); lineTo(43f, 69f); lineTo(68f, 50f); lineTo(43f, 32f) }, paint)
            }
            "series" -> {
                canvas.drawRoundRect(RectF(20f, 27f, 91f, 86f), 8f, 8f, paint)
                canvas.drawPath(Path().apply { moveTo(11f, 73f); lineTo(8f, 73f); lineTo(8f, 14f); lineTo(79f, 14f) }, paint)
                canvas.drawPath(Path().apply { moveTo(37f, 48f); lineTo(49f, 48f) }, paint)
                canvas.drawPath(Path().apply { moveTo(37f, 62f); lineTo(73f, 62f) }, paint)
                canvas.drawPath(Path().apply { moveTo(63f, 48f); lineTo(73f, 48f) }, paint)
            }
            "speed" -> {
                // Angles 180 to 360 draw only the upper half of the circle, forming the gauge
                // dial.
                canvas.drawArc(RectF(8f, 13f, 92f, 97f), 180f, 180f, false, paint)
                canvas.drawLine(8f, 56f, 8f, 72f, paint)
                canvas.drawLine(92f, 56f, 92f, 72f, paint)
                canvas.drawLine(50f, 55f, 74f, 27f, paint)
                canvas.drawCircle(50f, 57f, 6f, paint)
                canvas.drawLine(32f, 77f, 68f, 77f, paint)
                canvas.drawLine(24f, 32f, 29f, 37f, paint)
                canvas.drawLine(50f, 17f, 50f, 25f, paint)
            }
            "sports" -> {
                canvas.drawRoundRect(RectF(9f, 18f, 91f, 90f), 8f, 8f, paint)
                canvas.drawLine(29f, 7f, 29f, 29f, paint)
                canvas.drawLine(71f, 7f, 71f, 29f, paint)
                canvas.drawLine(9f, 39f, 91f, 39f, paint)
                canvas.drawLine(29f, 56f, 37f, 56f, paint)
                canvas.drawLine(61f, 56f, 69f, 56f, paint)
                canvas.drawLine(29f, 73f, 37f, 73f, paint)
                canvas.drawLine(61f, 73f, 69f, 73f, paint)
            }
            "issue" -> {
                canvas.drawRoundRect(RectF(9f, 9f, 91f, 73f), 8f, 8f, paint)
                canvas.drawPath(Path().apply { moveTo(27f, 73f); lineTo(27f, 93f); lineTo(49f, 73f) }, paint)
                canvas.drawLine(50f, 25f, 50f, 44f, paint)
                // A 1.6-unit circle drawn with the 4.5 stroke reads as a solid dot below the line
                // above it.
                canvas.drawCircle(50f, 57f, 1.6f, paint)
            }
            "folder" -> {
                canvas.drawPath(Path().apply {
                    moveTo(8f, 28f); lineTo(8f, 18f); lineTo(36f, 18f); lineTo(46f, 28f); lineTo(92f, 28f)
                    lineTo(92f, 82f); lineTo(8f, 82f); lineTo(8f, 28f)
                }, paint)
                canvas.drawLine(9f, 38f, 91f, 38f, paint)
            }
            "wallpaper" -> {
                canvas.drawRoundRect(RectF(9f, 12f, 91f, 88f), 8f, 8f, paint)
                canvas.drawCircle(67f, 33f, 9f, paint)
                canvas.drawPath(Path().apply { moveTo(11f, 73f); lineTo(33f, 48f); lineTo(53f, 69f); lineTo(67f, 55f); lineTo(90f, 80f) }, paint)
            }
            else -> {
            }
        }
        // Returns the paint to fill style, though onDraw sets fill again before drawing the text.
        paint.style = Paint.Style.FILL
    }
}
