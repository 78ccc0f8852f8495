/*
 * Builds a TV-style settings screen with a category column on the left and a list of options for
 * the chosen category on the right, steered by the D-pad. `select` is the single place where the
 * category changes: it repaints the buttons, sets the heading, reloads `rows` from the `options`
 * callback and then reports the change through `changed`. The list adapter only reads `rows`, so
 * the list shows whatever `select` or `refresh` last loaded. Clicking an option sends its id to
 * `action`, and the left and right keys move focus between the two columns.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

class SettingsScreen(
    private val activity: Activity,
    initial: String,
    private val options: (String) -> List<SettingsOption>,
    private val action: (String) -> Unit,
    private val changed: (String) -> Unit,
    close: () -> Unit
) : LinearLayout(activity) {
    /**
     * Keyed by category id in insertion order; `select` walks it to repaint every button, and the
     * DPAD_LEFT handler uses it to send focus back to the active category.
     */
    val categoryButtons = linkedMapOf<String, Button>()
    val entries = ListView(activity).apply {
        divider = null
        dividerHeight = dp(6)
        contentDescription = "Options des paramètres"
        setSelector(ColorDrawable(Color.TRANSPARENT))
    }
    private val heading = TvStyle.label(activity, "", 20f).apply { setTextColor(TvStyle.GOLD) }
    private val description = TvStyle.label(activity, "Choisissez une option pour modifier son réglage.", 12f)
        .apply { setTextColor(TvStyle.MUTED) }
    var selected = initial
        private set
    /**
     * Options of the current category; only `select` and `refresh` replace it, each followed by
     * `notifyDataSetChanged` so the adapter sees the new list.
     */
    private var rows: List<SettingsOption> = emptyList()
    private val adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        // Ids come from the option id's hash, so an option keeps the same item id across reloads
        // of the same category.
        override fun getItemId(position: Int) = rows[position].id.hashCode().toLong()
        override fun getView(position: Int, old: View?, parent: ViewGroup): View {
            // A recycled view is reused only if it is a LinearLayout; a new row is built once with
            // the title at child 0 and the description at child 1, which the lookups below depend
            // on.
            val row = old as? LinearLayout ?: LinearLayout(activity).apply {
                orientation = VERTICAL
                setPadding(dp(13), dp(9), dp(12), dp(9))
                minimumHeight = dp(66)
                // The selected-state drawable is added before the empty-state default because the
                // first matching state wins, and `IntArray(0)` matches every state.
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply {
                        setColor(0xFF3B274A.toInt()); cornerRadius = dp(4).toFloat(); setStroke(dp(2), TvStyle.GOLD)
                    })
                    addState(IntArray(0), TvStyle.states(activity))
                }
                addView(TvStyle.label(activity, "", 16f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                addView(TvStyle.label(activity, "", 12f).apply { setTextColor(TvStyle.MUTED); maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, LayoutParams(-1, -2).apply { topMargin = dp(5) })
            }
            val option = rows[position]
            (row.getChildAt(0) as TextView).text = option.title
            (row.getChildAt(1) as TextView).text = option.description
            // The spoken description joins title and description, e.g. "A · B" for title A and
            // description B.
            row.contentDescription = "${option.title} · ${option.description}"
            return row
        }
    }

    /**
     * This runs after the property initializers above, so `heading`, `adapter` and `entries`
     * already exist when `select` is called at the end.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(TvStyle.BG)
        setPadding(dp(14), dp(10), dp(14), dp(8))
        addView(LinearLayout(activity).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TvStyle.label(activity, "Paramètres", 24f).apply { setTextColor(TvStyle.GOLD) }, LayoutParams(0, dp(42), 1f))
            addView(TvStyle.action(activity, "Retour", close), LayoutParams(dp(90), dp(36)))
        })
        addView(LinearLayout(activity).apply {
            orientation = HORIZONTAL
            addView(ScrollView(activity).apply {
                addView(LinearLayout(activity).apply {
                    orientation = VERTICAL; setPadding(0, dp(5), dp(12), 0)
                    // The fixed order here is the button order, and each key is the id passed to
                    // `options` and `changed`.
                    linkedMapOf("account" to "Mon compte", "playback" to "Lecture et affichage", "catalog" to "Catalogue et historique", "support" to "Assistance et messages", "application" to "Application").forEach { (key, title) ->
                        val button = TvStyle.action(activity, title) { select(key); entries.requestFocusFromTouch(); entries.setSelection(0) }.apply {
                            maxLines = 2; gravity = Gravity.START or Gravity.CENTER_VERTICAL; textSize = 14f
                            // Moving focus up or down the column switches the category at once, so
                            // the right-hand list follows the focused button.
                            setOnFocusChangeListener { _, focused -> if (focused) select(key) }
                            // Right on a category selects it, moves focus to the list's first row
                            // and consumes the key; other keys pass through.
                            setOnKeyListener { _, keyCode, event -> if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN) { select(key); entries.requestFocusFromTouch(); entries.setSelection(0); true } else false }
                        }
                        categoryButtons[key] = button
                        addView(button, LayoutParams(-1, dp(48)).apply { bottomMargin = dp(6) })
                    }
                })
            }, LayoutParams(dp(if (DeviceUi.widthDp(activity) < 700) 162 else 198), -1))
            addView(LinearLayout(activity).apply {
                orientation = VERTICAL; setPadding(dp(10), dp(7), 0, 0)
                addView(heading)
                addView(description, LayoutParams(-1, -2).apply { topMargin = dp(5); bottomMargin = dp(12) })
                entries.adapter = adapter
                addView(entries, LayoutParams(-1, 0, 1f))
            }, LayoutParams(0, -1, 1f))
        }, LayoutParams(-1, 0, 1f))
        addView(TvStyle.label(activity, "TORLANOR TV & CINÉMA · version 1.0", 11f).apply { setTextColor(TvStyle.MUTED); setPadding(0, dp(6), 0, 0) })
        // `getOrNull` ignores clicks at positions missing from the current rows.
        entries.setOnItemClickListener { _, _, position, _ -> rows.getOrNull(position)?.let { action(it.id) } }
        // Left in the list returns focus to the button of the selected category, or does nothing
        // if that key has no button.
        entries.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN) {
                categoryButtons[selected]?.requestFocusFromTouch(); true
            } else false
        }
        // An unknown initial key falls back to "account"; because this goes through `select`,
        // `changed` already fires during construction.
        select(initial.takeIf(categoryButtons::containsKey) ?: "account")
    }

    private fun dp(value: Int) = TvStyle.dp(activity, value)

    fun select(category: String) {
        selected = category
        categoryButtons.forEach { (key, button) -> button.isActivated = key == category; button.setTextColor(if (key == category) TvStyle.GOLD else Color.WHITE) }
        heading.text = categoryButtons[category]?.text
        // The list is reset to its first row before `changed` is called, so the callback sees the
        // new rows already in place.
        rows = options(category); adapter.notifyDataSetChanged(); entries.setSelection(0); changed(category)
    }

    /**
     * Reloads the same category without moving the selection and without calling `changed`.
     */
    fun refresh() { rows = options(selected); adapter.notifyDataSetChanged() }
}
