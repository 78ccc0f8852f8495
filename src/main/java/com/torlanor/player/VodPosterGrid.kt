/*
 * Shows a list of JSON rows as a grid of poster cells, with the column count derived from the view
 * width and each cell sized from the column width and the grid height. show() loads the rows and
 * the initial selection, and focus() moves selection and focus to an index. Both the grid's own
 * key handling and each cell's key callback turn D-pad presses into index moves by the column
 * count. Cells read the shared selectedIndex, columns and active state and report back through
 * choose(), which drives the selected callback. Deferred focus requests carry a focusGeneration
 * value, so only the newest one runs.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/** Poster grid for VOD rows, with recycled cells and D-pad navigation that also works in touch mode. */
class VodPosterGrid(
    private val activity: Activity,
    private val kind: String,
    private val artwork: (ImageView, String, Boolean) -> Unit,
    private val permitted: (JSONObject) -> Boolean,
    private val starred: (JSONObject) -> Boolean,
    private val selected: (JSONObject, Int) -> Unit,
    private val open: (JSONObject) -> Unit,
    private val favorite: (JSONObject) -> Unit,
    private val left: () -> Unit
) : GridView(activity) {
    /**
     * Backing rows for the adapter; show() replaces them wholesale, and nothing here edits them in
     * place.
     */
    private var rows: List<JSONObject> = emptyList()
    /**
     * show() and every focus() call increment this; a posted focus task runs only if the value
     * still matches the one it captured, so a later show() or focus() cancels it.
     */
    private var focusGeneration = 0
    /**
     * Kept in step with numColumns; onSizeChanged recomputes it, and all row arithmetic in
     * navigation uses it.
     */
    var columns = 6
        private set
    /**
     * Index into rows of the logical selection, which can differ from the scroll position set by
     * setSelection(); show() forces it to at least 0 even when rows are empty.
     */
    var selectedIndex = 0
        private set
    /**
     * When false, key navigation goes to normal dispatch, and choose(), click, hold and hover do
     * not fire selected, open or favorite.
     */
    var active = true
    /**
     * Called with the first visible position on every scroll callback, including callbacks caused
     * by layout.
     */
    var scrolled: ((Int) -> Unit)? = null

    /**
     * The adapter reads rows directly, so any change to rows must be followed by
     * notifyDataSetChanged().
     */
    private val items = object : BaseAdapter() {
        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): JSONObject = rows[position]
        // A numeric id becomes the item id; a non-numeric id falls back to the position, so such
        // rows keep stable ids only while their position is unchanged.
        override fun getItemId(position: Int): Long =
            VodPresentation.id(kind, rows[position]).toLongOrNull() ?: position.toLong()
        override fun hasStableIds(): Boolean = true

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view is reused only when it is a Cell; every field is rebound below so
            // nothing from the previous row stays visible.
            val cell = convertView as? Cell ?: Cell()
            cell.current = rows[position]
            cell.position = position
            // Poster height follows the column width at roughly 2:3, capped to the visible grid height.
            val width = ((this@VodPosterGrid.width - paddingLeft - paddingRight -
                (columns - 1) * horizontalSpacing) / columns).coerceAtLeast(dpToPx(75))
            // Example: if dpToPx(6) is 6px, a 150px column gives (150 - 6) × 1.48 = 213px. Once
            // the grid height is known, the result is capped to the height minus the 42dp title
            // area, and that cap never goes below 64dp.
            val posterHeight = ((width - dpToPx(6)) * 1.48f).toInt().let {
                val available = (this@VodPosterGrid.height - paddingTop - paddingBottom - dpToPx(42))
                    .coerceAtLeast(dpToPx(64))
                // Before the first layout the height is 0, so the uncapped ratio is used.
                if (this@VodPosterGrid.height > 0) min(it, available) else it
            }
            // Total cell height is the poster plus 42dp, which leaves room for the 34dp title row
            // and the cell's vertical padding.
            val lp = (cell.layoutParams as? AbsListView.LayoutParams)
                ?: AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPx(42) + posterHeight)
            lp.width = AbsListView.LayoutParams.MATCH_PARENT
            lp.height = dpToPx(42) + posterHeight
            cell.layoutParams = lp
            // Replaces the 165dp placeholder height set in the Cell's init.
            cell.artworkFrame.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, posterHeight)
            // Rows that fail the permitted check show a locked label with no artwork, star or
            // rating, and click and hold do nothing on them.
            if (permitted(rows[position])) {
                val presentation = VodPresentation.info(rows[position])
                cell.title.text = presentation.title
                cell.monogram.text = presentation.title.trim().take(1).uppercase(Locale.ROOT)
                cell.star.visibility = if (starred(rows[position])) View.VISIBLE else View.GONE
                // A "rating" such as "7,5" parses as 7.5 and wins. Otherwise "rating_5based" is
                // doubled, so "4.2" becomes 8.4. Unparsable values and values outside 0..10 leave
                // the badge empty and hidden. The French locale prints a decimal comma, for
                // example "8,4".
                val explicitRating = rows[position].optString("rating").replace(',', '.').toFloatOrNull()
                val fallbackRating = rows[position].optString("rating_5based").toFloatOrNull()?.times(2)
                cell.rating.text = (explicitRating ?: fallbackRating)
                    ?.takeIf { rating -> rating in 0f..10f }
                    ?.let { rating -> String.format(Locale.FRANCE, "%.1f", rating) }
                    .orEmpty()
                cell.rating.visibility = if (cell.rating.text.isNotEmpty()) View.VISIBLE else View.GONE
                cell.contentDescription = "${if (kind == "movie") "Lire le film" else "Ouvrir les saisons"} · ${presentation.title}" +
                    (if (starred(rows[position])) " · Favori" else "")
                // The artwork callback loads the poster into the cell, with its flag argument set
                // to false.
                artwork(cell.poster, presentation.poster, false)
            } else {
                cell.title.text = "Contenu verrouillé"
                cell.monogram.text = ""
                // Clearing the drawable keeps a recycled cell from showing the previous row's
                // poster; the tag is reset along with it.
                cell.poster.tag = null
                cell.poster.setImageDrawable(null)
                cell.star.visibility = View.GONE
                cell.rating.visibility = View.GONE
                cell.contentDescription = "Contenu verrouillé"
            }
            cell.updateCursor()
            return cell
        }
    }

    init {
        numColumns = columns
        stretchMode = STRETCH_COLUMN_WIDTH
        horizontalSpacing = dpToPx(8)
        verticalSpacing = dpToPx(8)
        setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(8))
        clipToPadding = false
        // The custom cell draws its own selection, so the platform list selector is turned off.
        selector = ColorDrawable(Color.TRANSPARENT)
        cacheColorHint = Color.TRANSPARENT
        adapter = items
        // Cells get focus first; the grid itself takes focus only when no cell wants it.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                scrolled?.invoke(firstVisibleItem)
                // In touch mode, move the selection to the first visible row once the selected row scrolls out of view.
                if (isInTouchMode && rows.isNotEmpty() &&
                    (firstVisibleItem > selectedIndex || selectedIndex >= firstVisibleItem + visibleItemCount) &&
                    firstVisibleItem in rows.indices
                ) choose(firstVisibleItem)
            }
        })
    }

    fun show(values: List<JSONObject>, id: String = "", restoreFirst: Int = 0) {
        // Invalidates any focus task that focus() still has posted.
        focusGeneration++
        rows = values
        // positionOf returns -1 for an unknown id, and the next line turns that into 0.
        selectedIndex = if (id.isBlank()) 0 else positionOf(id)
        selectedIndex = selectedIndex.coerceAtLeast(0)
        items.notifyDataSetChanged()
        if (rows.isNotEmpty()) {
            // restoreFirst sets only the scroll position, clamped into range. It is independent of
            // selectedIndex: restoreFirst 12 with the id at index 3 scrolls to 12 while row 3
            // stays selected.
            setSelection(restoreFirst.coerceIn(0, rows.lastIndex))
            // Unlike choose(), this reports the selection even when active is false, but only for
            // a permitted row.
            rows.getOrNull(selectedIndex)?.takeIf(permitted)?.let { selected(it, selectedIndex) }
        }
        updateCursors()
    }

    fun refreshStars() = items.notifyDataSetChanged()

    fun focus(index: Int = selectedIndex) {
        if (rows.isEmpty()) {
            // With no rows there is no cell, so the grid itself takes focus.
            requestFocusFromTouch()
            return
        }
        val target = index.coerceIn(0, rows.lastIndex)
        val generation = ++focusGeneration
        // choose() runs at once, so selectedIndex and the selected callback update before the
        // deferred focus.
        choose(target)
        setSelection(target)
        // Posted so that the child for target exists after setSelection's layout. getChildAt
        // counts from the first visible position, so target 20 with first visible 18 is child 2.
        post {
            if (generation != focusGeneration) return@post
            val child = getChildAt(target - firstVisiblePosition)
            if (child != null) child.requestFocusFromTouch() else requestFocusFromTouch()
            updateCursors()
        }
    }

    fun rowCount(): Int = rows.size

    /**
     * VodCatalog.Rows uses its own lookup; other lists are scanned linearly and give -1 when no
     * row matches.
     */
    fun positionOf(id: String): Int =
        (rows as? VodCatalog.Rows)?.indexOfId(id) ?: rows.indexOfFirst { VodPresentation.id(kind, it) == id }

    fun current(): JSONObject? = rows.getOrNull(selectedIndex)

    /**
     * Out-of-range positions are ignored. Cursors are refreshed even when the selected callback is
     * withheld.
     */
    private fun choose(position: Int) {
        if (position !in rows.indices) return
        selectedIndex = position
        updateCursors()
        (if (active && permitted(rows[position])) rows[position] else null)?.let { selected(it, position) }
    }

    private fun updateCursors() {
        for (index in 0 until childCount) (getChildAt(index) as? Cell)?.updateCursor()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        updateCursors()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key releases go to normal dispatch, as do all
        // keys while inactive or with no rows.
        if (event.action != KeyEvent.ACTION_DOWN || !active || rows.isEmpty()) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            // On the top row the key goes to normal dispatch, so focus can leave the grid upward.
            KeyEvent.KEYCODE_DPAD_UP -> if (selectedIndex >= columns) {
                focus(selectedIndex - columns)
                return true
            } else return super.dispatchKeyEvent(event)
            // Example with 6 columns and 14 rows (last index 13): from 9, index 15 is past the
            // end, but row 1 is above the last row 2, so focus jumps to 13. From 13 the key is
            // consumed without moving.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                val target = when {
                    selectedIndex + columns < rows.size -> selectedIndex + columns
                    selectedIndex / columns < rows.lastIndex / columns -> rows.lastIndex
                    else -> return true
                }
                focus(target)
                return true
            }
            // At column 0 the left callback takes over instead of wrapping to the previous row.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (selectedIndex % columns == 0) left() else focus(selectedIndex - 1)
            // At the last column or the last entry the key is still consumed, so focus stays put.
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (selectedIndex + 1 < rows.size && (selectedIndex + 1) % columns != 0) focus(selectedIndex + 1)
            else -> return super.dispatchKeyEvent(event)
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Roughly one column per 118dp of width, clamped to 2..8.
        val next = ((w + dpToPx(8)).toFloat() / dpToPx(118)).roundToInt().coerceIn(2, 8)
        // A height change alone also triggers the refresh, because the poster height depends on
        // the grid height.
        if (next != columns || h != oldh) {
            columns = next
            numColumns = columns
            // Posted so the adapter refresh and relayout happen after the current size pass; focus
            // is restored only if the grid held it both before and after.
            post {
                val retain = selectedIndex
                val hadFocus = hasFocus()
                items.notifyDataSetChanged()
                requestLayout()
                // Refocus the selected row after the relayout.
                if (hadFocus && hasFocus()) focus(retain)
            }
        }
    }

    /**
     * One recycled poster tile: getView rebinds current and position, and the cell reads the
     * grid's selection state to draw itself.
     */
    private inner class Cell : FrameLayout(activity) {
        var current: JSONObject? = null
        var position = 0
        // Row under the current press, so the action applies to the row that was pressed.
        var pressed: JSONObject? = null
        /**
         * Falls back to the bound row when no press is in progress, as with clicks raised without
         * a touch or a confirm key.
         */
        val target: JSONObject? get() = pressed ?: current
        val poster = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
        val monogram = TvStyle.label(activity, "", 32f).apply {
            gravity = Gravity.CENTER
            setTextColor(TvStyle.GOLD)
            // The cell's content description already names the poster.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
        val title = TvStyle.label(activity, "", 12f).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dpToPx(5), dpToPx(4), dpToPx(4), 0)
        }
        val rating = TvStyle.label(activity, "", 11f).apply {
            setTextColor(TvStyle.GOLD)
            setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2))
            setBackgroundColor(0xeb251932.toInt())
        }
        val star = TvStyle.label(activity, "★", 18f).apply {
            setTextColor(TvStyle.GOLD)
            setPadding(dpToPx(4), 0, dpToPx(3), 0)
            setBackgroundColor(0xeb251932.toInt())
        }
        val cursor = TvStyle.label(activity, "SÉLECTION", 9f).apply {
            setTextColor(TvStyle.BG)
            setTypeface(null, Typeface.BOLD)
            setPadding(dpToPx(5), dpToPx(3), dpToPx(5), dpToPx(3))
            setBackgroundColor(TvStyle.GOLD)
            // Decorative only; the cell's content description covers accessibility.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            visibility = View.GONE
        }
        val artworkFrame = FrameLayout(activity)

        init {
            isFocusable = true
            isClickable = true
            setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(4))
            background = TvStyle.states(activity)
            val stack = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            artworkFrame.setBackgroundColor(0xff362342.toInt())
            // The monogram sits under the poster, so it shows through whenever the poster has no
            // drawable.
            artworkFrame.addView(monogram, FrameLayout.LayoutParams(-1, -1))
            artworkFrame.addView(poster, FrameLayout.LayoutParams(-1, -1))
            artworkFrame.addView(rating, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))
            artworkFrame.addView(star, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
            stack.addView(artworkFrame, LinearLayout.LayoutParams(-1, dpToPx(165)))
            stack.addView(title, LinearLayout.LayoutParams(-1, dpToPx(34)))
            addView(stack, LayoutParams(-1, -2))
            // Added last, so the cursor badge draws above the poster and the other badges.
            artworkFrame.addView(cursor, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
            if (Build.VERSION.SDK_INT >= 24) pointerIcon = PointerIcon.getSystemIcon(
                context, PointerIcon.TYPE_HAND)

            // Focus arriving on a cell makes it the selection; losing focus only redraws it.
            onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
                if (focused) choose(position) else updateCursor()
            }
            // choose() runs before open, so the selection matches the opened row.
            setOnClickListener {
                target?.takeIf { active && permitted(it) }?.let { candidate ->
                    choose(position)
                    open(candidate)
                }
            }
            // The first callback stars the target, and accept applies the same active and
            // permitted condition. onKey mirrors the grid's D-pad moves from this cell's own
            // position. It consumes DOWN, LEFT and RIGHT even when no move is possible.
            TwoSecondHold.bind(this, {
                target?.takeIf { active && permitted(it) }?.let { candidate -> favorite(candidate) }
            }, available = { active && target?.let(permitted) == true }, keys = { code, event ->
                if (event.action != KeyEvent.ACTION_DOWN) false
                else when (code) {
                    KeyEvent.KEYCODE_DPAD_UP -> if (position >= columns) {
                        focus(position - columns)
                        true
                    } else false
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val target = position + columns
                        if (target < rows.size) focus(target) else if (position / columns < rows.lastIndex / columns)
                            focus(rows.lastIndex)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (position % columns == 0) this@VodPosterGrid.left() else focus(position - 1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (position + 1 < rows.size && (position + 1) % columns != 0) focus(position + 1)
                        true
                    }
                    else -> false
                }
            })
        }

        fun updateCursor() {
            val selectedCell = position == selectedIndex
            // The focused look needs the cell to be selected, and either the grid must have focus
            // or the pointer must be hovering over the cell.
            val focusedCell = selectedCell && (this@VodPosterGrid.hasFocus() || isHovered)
            isActivated = selectedCell
            isSelected = focusedCell
            // Selection outline drawn as the cell foreground.
            foreground = GradientDrawable().apply {
                // A new drawable is built on each call. A focused cell gets a 4dp gold stroke and
                // a cell that is only selected gets a 2dp muted one. Any other cell gets a
                // transparent outline with no stroke.
                setColor(Color.TRANSPARENT)
                cornerRadius = dpToPx(4).toFloat()
                when {
                    focusedCell -> setStroke(dpToPx(4), TvStyle.GOLD)
                    selectedCell -> setStroke(dpToPx(2), 0xff9e83b4.toInt())
                    else -> Unit
                }
            }
            cursor.visibility = if (focusedCell) View.VISIBLE else View.GONE
            title.setTextColor(if (focusedCell) TvStyle.GOLD else Color.WHITE)
            title.setTypeface(null, if (focusedCell) Typeface.BOLD else Typeface.NORMAL)
            invalidate()
        }

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // The row is captured on down and cleared on up or cancel, so target points at the
            // pressed row only for the length of the gesture.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) pressed = current
            val consumed = super.dispatchTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) pressed = null
            return consumed
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Only the first down of a confirm key captures the row; any key release clears it.
            if (event.keyCode in setOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BUTTON_A) &&
                event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
            ) pressed = current
            val consumed = super.dispatchKeyEvent(event)
            if (event.action == KeyEvent.ACTION_UP) pressed = null
            return consumed
        }

        override fun onHoverEvent(event: MotionEvent): Boolean {
            val consumed = super.onHoverEvent(event)
            // Hover entry selects the cell when active. updateCursor runs on every hover event,
            // because isHovered feeds the focused look.
            if (event.actionMasked == MotionEvent.ACTION_HOVER_ENTER && active) choose(position)
            updateCursor()
            return consumed
        }

        override fun onDetachedFromWindow() {
            // Cleared so that a detached, recycled cell carries no stale press.
            pressed = null
            super.onDetachedFromWindow()
        }
    }

    /**
     * Converts through TvStyle, so every size here shares its dp scaling.
     */
    private fun dpToPx(value: Int): Int = TvStyle.dp(context, value)
}
