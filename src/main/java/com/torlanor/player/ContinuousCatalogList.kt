/*
 * Shows catalog items as cards built by CatalogCards inside a ListView. A recycled row is reused
 * only when its tag matches a signature made of kind, id and starred state; otherwise its card is
 * released and a new one is built. Rows leaving the screen go back through cards.release, and
 * toggling a favorite refreshes the list so the changed star rebuilds the card.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import org.json.JSONObject

class ContinuousCatalogList(
    context: Context,
    private val items: List<JSONObject>,
    private val kind: String,
    private val cards: CatalogCards,
    private val open: (JSONObject) -> Unit,
    private val favorite: (JSONObject) -> Unit,
    private val starred: (JSONObject) -> Boolean,
) : ListView(context) {
    init {
        itemsCanFocus = true
        cacheColorHint = Color.TRANSPARENT
        divider = null
        dividerHeight = 0
        selector = ColorDrawable(Color.TRANSPARENT)
        setRecyclerListener { row -> cards.release(row) }
        adapter = object : BaseAdapter() {
            override fun getCount() = items.size
            override fun getItem(position: Int) = items[position]
            // Uses series_id for kind "series" and stream_id otherwise; a missing or non-numeric
            // id falls back to the position, so "abc" at position 4 gives 4.
            override fun getItemId(position: Int) = items[position].optString(if (kind == "series") "series_id" else "stream_id").toLongOrNull() ?: position.toLong()
            override fun hasStableIds() = true
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = items[position]
                // The starred state is part of the signature, so a favorite change never reuses
                // the old card.
                val signature = "$kind:${getItemId(position)}:${starred(item)}"
                // Reuse also requires cards.retain to accept the view; failing that, the old card
                // is released before a new one is created.
                if (convertView != null && convertView.tag == signature && cards.retain(convertView)) return convertView
                convertView?.let(cards::release)
                val card = cards.create(item, kind, { open(item) }, { favorite(item); notifyDataSetChanged() }, starred(item))
                return FrameLayout(context).apply {
                    tag = signature
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    setPadding(0, 0, 0, TvStyle.dp(context, 6))
                    addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }
        }
        // getOrNull ignores clicks whose position is outside the items.
        setOnItemClickListener { _, _, position, _ -> items.getOrNull(position)?.let(open) }
    }
}
