/*
 * Builds one horizontal card per favourite: a poster frame, a title with facts, and a star that
 * toggles the favourite. A click opens the item, and a two-second hold also toggles the favourite.
 * Every card goes into a tracked set, which retain and release consult when rows are reused and
 * which reset empties while cancelling pending poster loads.
 */
package com.torlanor.player

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Row cards of the favourites screen: poster, title and facts, open on click, and the star or a
 * two-second hold for the favourite. Cards are tracked so reset() and release() can free their art.
 */
class CatalogCards(private val activity: Activity) {
    /**
     * One loader shared by every card, so reset can cancel all pending poster requests at once.
     */
    private val art = VodArtwork(activity)
    /**
     * The cards created and not yet released or reset.
     */
    private val live = mutableSetOf<View>()

    fun create(item: JSONObject, kind: String, open: () -> Unit, favorite: () -> Unit, starred: Boolean): View {
        val dp = { value: Int -> TvStyle.dp(activity, value) }
        val info = VodPresentation.info(item)
        val poster = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // The title's first letter sits under the poster in the frame, so it shows wherever the
        // poster draws nothing.
        val monogram = TvStyle.label(activity, info.title.take(1).uppercase(), 22f).apply { gravity = Gravity.CENTER; setTextColor(TvStyle.GOLD) }
        val frame = FrameLayout(activity).apply { setBackgroundColor(TvStyle.NAV); addView(monogram, FrameLayout.LayoutParams(-1, -1)); addView(poster, FrameLayout.LayoutParams(-1, -1)) }
        val text = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, dp(6), 0) }
        text.addView(TvStyle.label(activity, info.title, 16f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        // Blank facts fall back to "Série" for kind "series" and to "Film" for any other kind.
        text.addView(TvStyle.label(activity, info.meta.ifBlank { if (kind == "series") "Série" else "Film" }, 12f).apply { setTextColor(TvStyle.MUTED); maxLines = 1 })
        val star = TvStyle.action(activity, if (starred) "★" else "☆") { favorite() }.apply { contentDescription = if (starred) "Retirer des favoris" else "Ajouter aux favoris" }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = TvStyle.states(activity); isFocusable = true; isClickable = true
            setPadding(dp(6), dp(6), dp(6), dp(6))
            addView(frame, LinearLayout.LayoutParams(dp(54), dp(78)))
            addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            addView(star, LinearLayout.LayoutParams(dp(48), dp(44)))
            setOnClickListener { open() }
            contentDescription = info.title
        }
        // The hold calls the same favourite callback as the star.
        TwoSecondHold.bind(card, favorite)
        art.load(poster, info.poster, false)
        live += card
        return card
    }

    /** A row whose card is still tracked may be shown again as it is. */
    fun retain(row: View): Boolean = (row as? FrameLayout)?.getChildAt(0)?.let { it in live } == true

    /**
     * Drops the card from the tracked set so a later retain on this row answers false.
     */
    fun release(row: View) { (row as? FrameLayout)?.getChildAt(0)?.let { live -= it } }

    /**
     * Forgets every card and cancels poster loads still pending.
     */
    fun reset() { live.clear(); art.cancelPending() }
}
