/*
 * Builds a two-way scrollable TV guide grid, with a vertical scroll view around a horizontal
 * scroll view around a vertical stack of rows. The header row has a label cell and one column per
 * entry of moments, given in epoch seconds. Each channel then gets a row with its name cell and
 * one placeholder cell per moment. The placeholder cells are kept in cells in channel order, so
 * update(index, …) fills a row by its channel position. Tapping a name cell, or a cell with no
 * program attached, calls watch; tapping a filled cell opens a dialog for that program.
 */
package com.torlanor.player

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class EpgGrid(
    context: Context,
    channels: List<JSONObject>,
    private val moments: List<Long>,
    private val replay: ((JSONObject, JSONObject) -> Unit)? = null,
    private val watch: (JSONObject) -> Unit
) : ScrollView(context) {
    /**
     * One list per channel, in the order rows were added, each holding exactly one TextView per
     * moment; update indexes it by row and column.
     */
    private val cells = ArrayList<List<TextView>>()
    private val time = SimpleDateFormat("HH:mm", Locale.FRANCE)
    private val narrow = DeviceUi.compact(context)
    private val channelWidth = dp(if (narrow) 118 else 185)
    private val programWidth = dp(if (narrow) 164 else 220)

    init {
        isFillViewport = false
        val two = HorizontalScrollView(context).apply { isFillViewport = false }
        val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        grid.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(cell("CHAÎNE", channelWidth, true))
            moments.forEachIndexed { index, start ->
                val live = index == 0 && abs(start - System.currentTimeMillis() / 1000) < 60
                addView(cell(if (live) "MAINTENANT" else time.format(Date(start * 1000)), programWidth, true))
            }
        })
        channels.forEach { channel ->
            grid.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                val name = channel.optString("name", "Chaîne")
                addView(cell(name, channelWidth, true).apply { setOnClickListener { watch(channel) } })
                val row = ArrayList<TextView>()
                moments.forEach { _ ->
                    lateinit var view: TextView
                    view = cell("Chargement du guide…", programWidth).apply {
                        setOnClickListener {
                            // A cell with no program tag (still loading, guide unavailable or no
                            // covering event) falls back to live playback.
                            val program = view.tag as? JSONObject ?: run {
                                watch(channel)
                                return@setOnClickListener
                            }
                            val message = buildString {
                                append(time.format(Date(program.optLong("start") * 1000)))
                                append(" – ")
                                append(time.format(Date(program.optLong("end") * 1000)))
                                append("\n\n")
                                append(program.optString("synopsis").ifBlank { "Synopsis non fourni." })
                            }
                            val dialog = AlertDialog.Builder(context)
                                .setTitle(program.optString("title", "Programme"))
                                .setMessage(message)
                                .setPositiveButton("Direct") { _, _ -> watch(channel) }
                                .setNegativeButton("Fermer", null)
                            // The Replay button appears only when the program says replay is
                            // available and a replay callback was supplied.
                            if (program.optBoolean("replay_available") && replay != null) {
                                dialog.setNeutralButton("Replay") { _, _ -> replay(channel, program) }
                            }
                            dialog.show()
                        }
                    }
                    addView(view)
                    row += view
                }
                cells += row
            })
        }
        two.addView(grid)
        addView(two)
    }

    /**
     * Truncates to whole pixels: 118 at density 2.0 gives 236, and at 1.5 gives 177.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun cell(value: String, width: Int, header: Boolean = false) = TextView(context).apply {
        text = value
        textSize = if (narrow) 13f else 16f
        setTextColor(Color.WHITE)
        maxLines = 3
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(7), dp(8), dp(7))
        isFocusable = true
        if (header) setTypeface(null, Typeface.BOLD)
        // The focused state is added first because a state list uses the first match, and the
        // empty state set matches every state.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), backgroundFor(true))
            addState(intArrayOf(), backgroundFor(false))
        }
        layoutParams = LinearLayout.LayoutParams(width, dp(if (narrow) 78 else 90)).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }
    }

    private fun backgroundFor(focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) 0xFF5D4C2A.toInt() else 0xFF202127.toInt())
        cornerRadius = dp(6).toFloat()
        setStroke(dp(if (focused) 3 else 1), if (focused) TvStyle.GOLD else 0xFF80683D.toInt())
    }

    /**
     * An index with no matching row is ignored. A null events array shows the unavailable text in
     * every column, and entries that are not objects are dropped. ranges is built from list, so
     * the index returned for a moment also indexes list. Each column shows the first event whose
     * start is at or before the moment and whose end is after it. For example, an event from 1000
     * to 2800 covers moment 1000 but not 2800.
     */
    fun update(index: Int, events: JSONArray?) {
        val row = cells.getOrNull(index) ?: return
        val list = events?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } } ?: emptyList()
        val ranges = list.map { it.optLong("start") to it.optLong("end") }
        moments.forEachIndexed { column, moment ->
            val event = EpgSchedule.eventIndex(moment, ranges)
            val view = row[column]
            // The tag is cleared when nothing covers the moment, so a click plays the channel
            // instead of showing stale data.
            view.tag = if (event >= 0) list[event] else null
            view.text = when {
                events == null -> "Guide indisponible"
                event < 0 -> "Programme non fourni"
                else -> "${time.format(Date(list[event].optLong("start") * 1000))} · ${list[event].optString("title").ifBlank { "Sans titre" }}"
            }
        }
    }
}
