/*
 * Shows favorites as a row of section buttons above a single list, and leaves section changes,
 * opening and removal to the caller's callbacks. refresh rebuilds the button counts and the list
 * from items. A removal from the list calls toggle and then refresh(true), so the scroll position
 * is kept.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.util.LinkedHashMap
import org.json.JSONObject

/** Écran des favoris par section, qui conserve la position de défilement lors d'un rafraîchissement. */
class FavoritesScreen(
    context: Context,
    private val cards: CatalogCards,
    initial: String,
    private val items: (String) -> List<JSONObject>,
    private val changed: (String) -> Unit,
    private val open: (String, JSONObject) -> Unit,
    private val toggle: (String, JSONObject) -> Unit
) : LinearLayout(context) {

    /**
     * Only sections allowed by AppEdition get a button.
     */
    private val sections = FavoriteLibrary.sections.filter { AppEdition.allows(it.first) }
    /**
     * An initial kind that is not shown falls back to AppEdition.defaultKind. selected never
     * changes afterwards; a button press only reports its kind through changed.
     */
    val selected = initial.takeIf { section -> sections.any { it.first == section } } ?: AppEdition.defaultKind
    val sectionButtons = LinkedHashMap<String, Button>()
    private val body = FrameLayout(context)
    private var entries: ContinuousCatalogList? = null

    init {
        orientation = VERTICAL; setBackgroundColor(TvStyle.BG)
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            sections.forEach { (kind, label) ->
                val button = TvStyle.action(context, label) { changed(kind) }.apply {
                    gravity = Gravity.CENTER
                    maxLines = 2
                    contentDescription = "Favoris · $label"
                    sectionButtons[kind] = this
                }
                // Zero width with weight 1 gives every button an equal share of the row.
                addView(button, LayoutParams(0, TvStyle.dp(context, 44), 1f).apply {
                    setMargins(TvStyle.dp(context, 2), 0, TvStyle.dp(context, 2), 0)
                })
            }
        })
        addView(TvStyle.label(context, "Maintenir 2 secondes pour retirer un favori", 12f).apply { setTextColor(TvStyle.MUTED); setPadding(0, TvStyle.dp(context, 7), 0, TvStyle.dp(context, 7)) })
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Runs after body is added, since refresh fills it.
        refresh(preserve = false)
    }

    fun refresh(preserve: Boolean = true) {
        // Position and offset are read before the old list is removed; without preserve both stay
        // 0.
        val position = if (preserve) entries?.firstVisiblePosition ?: 0 else 0
        val offset = if (preserve) entries?.getChildAt(0)?.top ?: 0 else 0
        // Each label shows its section's count, so items is called for every section on each
        // refresh.
        sections.forEach { (kind, label) -> sectionButtons.getValue(kind).apply { text = "$label · ${items(kind).size}"; isActivated = kind == selected; setTextColor(if (isActivated) TvStyle.GOLD else Color.WHITE) } }
        cards.reset(); body.removeAllViews()
        val rows = items(selected)
        // An empty section shows a message and clears entries, so the next refresh starts from the
        // top.
        if (rows.isEmpty()) { entries = null; body.addView(TvStyle.label(context, "Aucun favori dans cette section.", 16f).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1)); return }
        // The saved position is clamped to the last index, because a removal may have shortened
        // the list.
        entries = ContinuousCatalogList(context, rows, selected, cards, { open(selected, it) }, { toggle(selected, it); refresh(true) }) { true }
            .also { body.addView(it, FrameLayout.LayoutParams(-1, -1)) }
            .also { if (preserve) it.setSelectionFromTop(position.coerceAtMost(rows.lastIndex), offset) }
    }
}
