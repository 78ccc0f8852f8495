/*
 * Supplies the shared palette, a dp-to-pixel conversion and factory methods for styled TV widgets.
 * action and field both take their backgrounds from states, which layers per-state
 * GradientDrawables built by statesBg. cursor builds a separate outline-only overlay from
 * cursorOutline. Every factory takes a Context so that sizes can be converted through dp.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

object TvStyle {
    val BG = 0xFF24113A.toInt()
    val PANEL = 0xFF321B49.toInt()
    val NAV = 0xFF29133E.toInt()
    val GOLD = 0xFFE4C279.toInt()
    val MUTED = 0xFFE6DDEC.toInt()

    /**
     * Truncates rather than rounds: with density 1.5, dp(c, 3) computes 4.5 and returns 4.
     */
    fun dp(c: Context, n: Int) = (n * c.resources.displayMetrics.density).toInt()

    /**
     * A StateListDrawable uses the first entry whose states all match, so this order sets
     * priority. A button that is both focused and activated shows the focused look, and the empty
     * set at the end catches every remaining case. flat drops the corner radius and makes the idle
     * state transparent.
     */
    fun states(c: Context, flat: Boolean = false) = StateListDrawable().apply {
        // Selected, focused and pressed states get a gold ring; activated and idle states don't.
        addState(intArrayOf(android.R.attr.state_selected), statesBg(c, flat, 0xFF7445A0.toInt(), true))
        addState(intArrayOf(android.R.attr.state_focused), statesBg(c, flat, 0xFF50335F.toInt(), true))
        addState(intArrayOf(android.R.attr.state_pressed), statesBg(c, flat, 0xFF50335F.toInt(), true))
        addState(intArrayOf(android.R.attr.state_activated), statesBg(c, flat, 0xFF3B274A.toInt()))
        addState(intArrayOf(), statesBg(c, flat, if (flat) Color.TRANSPARENT else PANEL))
    }

    // Cursor overlay: transparent fill, GOLD outline only on the interactive states.
    fun cursor(c: Context) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_selected), cursorOutline(c))
        addState(intArrayOf(android.R.attr.state_focused), cursorOutline(c))
        addState(intArrayOf(android.R.attr.state_pressed), cursorOutline(c))
        // Unlike states, this list includes hovered, so pointer hover also shows the outline.
        addState(intArrayOf(android.R.attr.state_hovered), cursorOutline(c))
        addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
    }

    private fun cursorOutline(c: Context) = GradientDrawable().apply {
        setColor(Color.TRANSPARENT); cornerRadius = dp(c, 4).toFloat()
        setStroke(dp(c, 3), GOLD)
    }

    private fun statesBg(c: Context, flat: Boolean, color: Int, cursor: Boolean = false) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(c, if (flat) 0 else 4).toFloat()
            // This 2 dp ring is thinner than the 3 dp stroke in cursorOutline.
            if (cursor) setStroke(dp(c, 2), GOLD)
        }

    fun label(c: Context, s: String, size: Float = 14f) =
        TextView(c).apply { text = s; textSize = size; setTextColor(Color.WHITE); includeFontPadding = false }

    fun action(c: Context, s: String, run: () -> Unit) = Button(c).apply {
        // A generated id lets other views point at this button through nextFocusUpId or
        // nextFocusDownId.
        id = View.generateViewId(); text = s; isAllCaps = false; textSize = 13f; setTextColor(Color.WHITE)
        // Zeroing both the TextView and the View minimums lets callers give rows heights such as
        // 34 dp without a default minimum overriding them.
        minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
        setPadding(dp(c, 8), 0, dp(c, 8), 0)
        background = states(c)
        setOnClickListener { run() }
    }

    fun field(c: Context, hintText: String) = EditText(c).apply {
        hint = hintText; isSingleLine = true; textSize = 13f; setTextColor(Color.WHITE); setHintTextColor(MUTED)
        setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3))
        background = states(c)
        // setAutofillHints exists only from API level 26, hence the version check.
        if (Build.VERSION.SDK_INT >= 26) setAutofillHints(*arrayOf<String?>(null))
    }
}
