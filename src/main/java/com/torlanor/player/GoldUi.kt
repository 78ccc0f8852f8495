/*
 * Builds the app's styled widgets in code: rounded gradient panels, state-dependent backgrounds,
 * labels, buttons and single-line text fields. Buttons and fields take their background from
 * states, which builds one panel per view state. Every size passes through dp, so layouts scale
 * with screen density.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

object GoldUi {
    const val GOLD = 0xFFE4C279.toInt()
    const val MUTED = 0xFFE6DDEC.toInt()

    /**
     * Converts dp to pixels and truncates toward zero, so 12 dp at density 2.625 is 31.5 and
     * becomes 31.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * A filled panel uses a three-stop diagonal gradient and a plain one uses two stops. Focus
     * draws a 2 dp stroke in a separate colour instead of 1 dp.
     */
    fun panel(context: Context, filled: Boolean = false, focused: Boolean = false): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, if (filled) intArrayOf(0xFF58316F.toInt(), 0xFF45265C.toInt(), 0xFF321B49.toInt()) else intArrayOf(0xFF321B49.toInt(), 0xFF29133E.toInt())).apply {
            cornerRadius = dp(context, 12).toFloat()
            setStroke(dp(context, if (focused) 2 else 1), if (focused) 0xFFFFDD8B.toInt() else 0xFF8E7139.toInt())
        }

    fun states(context: Context, filled: Boolean = false): StateListDrawable =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), panel(context, true, true))
            addState(intArrayOf(android.R.attr.state_focused), panel(context, true, true))
            addState(intArrayOf(android.R.attr.state_selected), panel(context, true, true))
            addState(intArrayOf(), panel(context, filled, false))
        }

    fun label(context: Context, value: String, size: Float = 16f): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(Color.WHITE)
            setPadding(0, dp(context, 3), 0, dp(context, 3))
        }

    fun button(context: Context, value: String, filled: Boolean = false, action: () -> Unit): Button =
        Button(context).apply {
            text = value
            // Keeps the label's casing as passed instead of the platform's default upper-casing.
            isAllCaps = false
            textSize = 14f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = states(context, filled)
            // Padding is horizontal only; minHeight keeps the tap target at least 40 dp tall.
            setPadding(dp(context, 12), 0, dp(context, 12), 0)
            minHeight = dp(context, 40)
            setOnClickListener { action() }
        }

    fun field(context: Context, hintText: String, password: Boolean = false): EditText =
        EditText(context).apply {
            hint = hintText
            isSingleLine = true
            textSize = 16f
            setTextColor(Color.WHITE)
            setHintTextColor(MUTED)
            background = states(context, false)
            // Clears any theme tint so the state-list colours draw unchanged.
            backgroundTintList = null
            setPadding(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5))
            // Password fields mask input; other fields turn off suggestions.
            inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // setAutofillHints exists only from API 26, so older devices skip it.
            if (Build.VERSION.SDK_INT >= 26) setAutofillHints(if (password) "password" else "username")
        }
}
