/*
 * Builds native dropdown spinners styled with GoldUi helpers. spinner creates the closed control,
 * and set then gives it an adapter for a list of names. In that adapter the closed view is one
 * ellipsized line, while each popup row shows a check mark and bold text when it is the current
 * selection. Popup rows take their fill from background. Pressed, focused, selected or hovered
 * gives a light fill with a 3-unit gold stroke, activated gives a darker fill with a 1-unit
 * stroke, and any other state gives a plain dark fill.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner

// Liste déroulante native aux couleurs de GoldUi: chaque état (pression, focus, sélection,
// survol, activé) a son propre fond, visible à la télécommande.
object GoldChoices {
    fun background(c: Context): StateListDrawable {
        val state = StateListDrawable()
        intArrayOf(
            android.R.attr.state_pressed,
            android.R.attr.state_focused,
            android.R.attr.state_selected,
            android.R.attr.state_hovered
        ).forEach {
            // A StateListDrawable uses the first entry that matches, so these four states are
            // added before activated. A row that is both focused and activated therefore shows the
            // highlight fill.
            state.addState(intArrayOf(it), makeRow(c, 0xFF7445A0.toInt(), 3))
        }
        state.addState(intArrayOf(android.R.attr.state_activated), makeRow(c, 0xFF45265C.toInt(), 1))
        // An empty state array matches every view, so this entry must come last as the fallback.
        state.addState(intArrayOf(), makeRow(c, 0xFF29133E.toInt()))
        return state
    }

    private fun makeRow(context: Context, color: Int, stroke: Int = 0): GradientDrawable {
        return GradientDrawable().also { row ->
            row.setColor(color)
            row.cornerRadius = GoldUi.dp(context, 6).toFloat()
            // With the default stroke of 0 the row has no border.
            if (stroke > 0) row.setStroke(GoldUi.dp(context, stroke), GoldUi.GOLD)
        }
    }

    fun spinner(c: Context) = Spinner(c, Spinner.MODE_DROPDOWN).apply {
        background = GoldUi.states(c)
        // Clearing the tint list stops the theme tint from recolouring the custom background.
        backgroundTintList = null
        setPopupBackgroundDrawable(GoldUi.panel(c))
        isFocusable = true
        contentDescription = "Choisir une option"
    }

    fun set(spinner: Spinner, names: List<String>) {
        val c = spinner.context
        spinner.adapter = object : ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, names) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return GoldUi.label(c, getItem(position).orEmpty(), 14f).apply {
                    setPadding(GoldUi.dp(c, 12), GoldUi.dp(c, 8), GoldUi.dp(c, 20), GoldUi.dp(c, 8))
                    gravity = Gravity.CENTER_VERTICAL
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // The closed view always shows the current choice, so its description always
                    // ends with ", sélectionné".
                    contentDescription = getItem(position).orEmpty() + ", sélectionné"
                }
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                // This is checked on every call, so the check mark follows the spinner's current
                // selection each time popup rows are built.
                val selected = position == spinner.selectedItemPosition
                return GoldUi.label(c, (if (selected) "✓  " else "    ") + getItem(position).orEmpty(), 15f).apply {
                    setPadding(GoldUi.dp(c, 14), GoldUi.dp(c, 12), GoldUi.dp(c, 14), GoldUi.dp(c, 12))
                    minHeight = GoldUi.dp(c, 48)
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(Color.WHITE)
                    setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
                    background = GoldChoices.background(c)
                    // convertView is ignored and a new label is built for each row. Setting
                    // isActivated ties the selected row to the activated entry of background.
                    isActivated = selected
                    isFocusable = false
                    contentDescription = getItem(position).orEmpty() + if (selected) ", sélectionné" else ""
                }
            }
        }
    }
}
