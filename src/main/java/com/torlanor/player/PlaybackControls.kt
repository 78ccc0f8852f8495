/*
 * Builds a TV player control bar: a seek row (position label, timeline, duration label) above rows
 * of action buttons, with every action passed in as a callback. The caller pushes playback state
 * through update, which switches between live and on-demand mode and marks which buttons are
 * enabled. onMeasure and arrange rebuild the button rows whenever the width class, live mode or
 * next-episode availability changes, and linkRemote then rewires D-pad focus. While the user drags
 * the timeline, the dragging flag keeps update from overwriting the thumb and defers the seek
 * until the touch ends.
 */
package com.torlanor.player

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale

/** Player control bar with a seek timeline and a grid of action buttons. */
class PlaybackControls(
    context: Context,
    back: () -> Unit,
    toggle: () -> Unit,
    jump: (Long) -> Unit,
    speed: () -> Unit,
    retry: () -> Unit,
    seekTo: (Long) -> Unit,
    seeking: (Boolean) -> Unit,
    tracks: () -> Unit = {},
    nextEpisode: () -> Unit = {},
    mode: () -> Unit = {},
    channels: () -> Unit = {},
    previous: () -> Unit = {},
    goLive: () -> Unit = {}
) : LinearLayout(context) {

    private fun button(label: String, primary: Boolean = false, run: () -> Unit) =
        TvStyle.action(context, label, run)

    val playPause = button("❚❚ Pause", true, toggle)
    val rewind = button("−10 s") { jump(-10_000L) }
    val forward = button("+10 s") { jump(10_000L) }
    val liveButton = button("Retour direct", run = goLive)
    val rate = button("1×", run = speed)
    val languages = button("Audio / ST", run = tracks)
    val nextButton = button("Épisode suivant", run = nextEpisode)
    val timeline = SeekBar(context).apply {
        id = generateViewId()
        // The bar uses 10_000 steps, and PlaybackMath converts between these steps and
        // milliseconds within the current duration.
        max = 10_000
        progressTintList = ColorStateList.valueOf(TvStyle.GOLD)
        thumbTintList = progressTintList
    }
    val positionLabel: TextView = TvStyle.label(context, "00:00", 12f)
    val durationLabel: TextView = TvStyle.label(context, "Durée indisponible", 12f)

    private val backButton = button("← Retour", run = back)
    private val retryButton = button("Réessayer", run = retry)
    val modeButton = button("Mode lecture", run = mode)
    val channelsButton = button("Chaînes", run = channels)
    val previousButton = button("Chaîne précédente", run = previous)
    private val actions = LinearLayout(context).apply { orientation = VERTICAL }
    private var playerChoice: View? = null
    // The last layout built (true means compact). Setting it to null makes the next arrange call
    // rebuild even if the width class has not changed.
    private var twoRows: Boolean? = null
    private var liveMode = false
    private var duration = 0L
    // Offset of the seekable window. Timeline positions are relative to it, so every seek adds it
    // back.
    private var windowStart = 0L
    var dragging = false
        private set
    private var nextAvailable = false

    // The order of this list sets the left-to-right, top-to-bottom order of the buttons in every
    // layout.
    private val actionButtons by lazy {
        listOf(backButton, rewind, playPause, forward, liveButton, rate, languages,
            nextButton, modeButton, channelsButton, previousButton, retryButton)
    }
    // The rows as last built. linkRemote reads them to work out D-pad neighbours.
    private var visibleRows: List<List<Button>> = emptyList()

    fun setNextAvailable(available: Boolean) {
        if (nextAvailable == available) return
        nextAvailable = available
        // Clears the cached layout so that the next onMeasure adds or drops the next-episode
        // button.
        twoRows = null
        requestLayout()
    }

    init {
        orientation = VERTICAL
        setPadding(dp(10), dp(6), dp(10), dp(6))
        background = GradientDrawable().apply {
            setColor(0xED1B122B.toInt())
            cornerRadius = dp(6).toFloat()
        }

        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(positionLabel)
            addView(timeline, LayoutParams(0, dp(34), 1f))
            addView(durationLabel)
        })
        addView(actions)
        // Builds an initial wide layout. The first onMeasure switches it to compact if the width
        // calls for it.
        arrange(false)

        rewind.contentDescription = "Reculer de dix secondes"
        forward.contentDescription = "Avancer de dix secondes"
        timeline.contentDescription = "Position de lecture"
        rate.contentDescription = "Vitesse de lecture"
        languages.contentDescription = "Choisir une piste audio ou des sous-titres"

        timeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(bar: SeekBar) {
                dragging = true
                seeking(true)
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                // The seek is sent before dragging is cleared, so onProgressChanged cannot send a
                // second seek for the same drag.
                seekTo(windowStart + PlaybackMath.position(bar.progress, duration))
                dragging = false
                seeking(false)
            }

            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // In live mode the label counts back from the live edge. With a duration of
                    // 60000 and a thumb at 45000, it shows "−" plus time(15000).
                    positionLabel.text = if (liveMode) "−" + PlaybackMath.time(
                        duration - PlaybackMath.position(progress, duration)
                    ) else PlaybackMath.time(windowStart + PlaybackMath.position(progress, duration))
                    // Changes outside a touch drag (e.g. from the remote) are applied at once.
                    if (!dragging) seekTo(windowStart + PlaybackMath.position(progress, duration))
                }
            }
        })
    }

    private fun arrange(compact: Boolean) {
        if (twoRows == compact) return
        twoRows = compact
        actions.removeAllViews()
        // Removing the rows leaves each button attached to its old row, and a view cannot be added
        // to a second parent, so each button is detached here.
        actionButtons.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        // The next-episode button needs nextAvailable. Channels, previous channel and back-to-live
        // appear only in live mode, and the speed button only outside it.
        val filteredButtons = actionButtons.filter { button ->
            !(button === nextButton && !nextAvailable) &&
                !((button === channelsButton || button === previousButton || button === liveButton) && !liveMode) &&
                !(button === rate && liveMode)
        }
        // A non-live list with next available has 9 buttons, giving rows of 5 and 4 when wide or
        // three rows of 3 when compact. A live list without next has 10 buttons, giving 5+5 or
        // 3,3,3,1.
        visibleRows = when {
            compact -> filteredButtons.chunked(3)
            filteredButtons.size <= 8 -> listOf(filteredButtons)
            else -> filteredButtons.chunked(5)
        }
        visibleRows.forEach { rowButtons ->
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            rowButtons.forEach { button ->
                row.addView(button, LayoutParams(0, dp(if (compact) 44 else 38), 1f).apply {
                    setMargins(dp(2), dp(2), dp(2), dp(2))
                })
            }
            // Each row fills the width (-1) and wraps its content height (-2).
            actions.addView(row, LayoutParams(-1, -2))
        }

        // Focus links point at specific buttons, so they have to be rebuilt after every re-layout.
        linkRemote()
    }

    fun connectPlayerChoice(button: View) {
        playerChoice = button
        // Focus links refer to views by id, so a view without one gets a generated id.
        if (button.id == NO_ID) button.id = generateViewId()
        button.isFocusable = true
        linkRemote()
    }

    private fun linkRemote() {
        // Focus links need the external player-choice view, so nothing is wired until
        // connectPlayerChoice has been called.
        val choice = playerChoice ?: return
        choice.nextFocusDownId = playPause.id
        timeline.nextFocusUpId = choice.id
        timeline.nextFocusDownId = playPause.id
        choice.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                (if (timeline.isEnabled) timeline else playPause).requestFocus()
                true
            } else false
        }
        timeline.setOnKeyListener { _, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN) false
            else when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> { choice.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { playPause.requestFocus(); true }
                else -> false
            }
        }
        visibleRows.forEachIndexed { rowIndex, rowButtons ->
            rowButtons.forEachIndexed { columnIndex, button ->
                button.nextFocusUpId = if (rowIndex == 0) choice.id else {
                    val previous = visibleRows[rowIndex - 1]
                    previous[columnIndex.coerceAtMost(previous.lastIndex)].id
                }
                button.setOnKeyListener { _, code, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    val target = when (code) {
                        KeyEvent.KEYCODE_DPAD_UP -> if (rowIndex == 0) {
                            if (timeline.isEnabled) timeline else choice
                        } else visibleRows[rowIndex - 1].let { above -> above.filter(View::isEnabled).getOrNull(columnIndex.coerceAtMost(above.count(View::isEnabled) - 1)) }
                        KeyEvent.KEYCODE_DPAD_DOWN -> visibleRows.getOrNull(rowIndex + 1)?.let { below ->
                            below.filter(View::isEnabled).let { it.getOrNull(columnIndex.coerceAtMost(it.lastIndex)) }
                        }
                        // Left and right move to the nearest enabled button in the same row and
                        // stop at the row's ends.
                        KeyEvent.KEYCODE_DPAD_LEFT -> rowButtons.take(columnIndex).lastOrNull(View::isEnabled)
                        KeyEvent.KEYCODE_DPAD_RIGHT -> rowButtons.drop(columnIndex + 1).firstOrNull(View::isEnabled)
                        else -> null
                    }
                    // Arrow keys are consumed even when there is no target, so default focus
                    // search cannot move focus out of the grid. Other keys are passed on.
                    if (code in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)
                    ) {
                        target?.requestFocus()
                        true
                    } else false
                }
            }
        }
    }

    private fun dp(value: Int) = GoldUi.dp(context, value)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Converts pixels to dp, so 1920 px at density 2 gives 960 dp.
        val width = MeasureSpec.getSize(widthMeasureSpec) / resources.displayMetrics.density
        arrange(UiBreakpoints.playerRows(width.toInt()) == 2)
        // Arranging before super.onMeasure means the new rows are measured in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun update(
        position: Long,
        length: Long,
        playing: Boolean,
        canSeek: Boolean,
        live: Boolean,
        speed: Float,
        buffered: Boolean = false,
        start: Long = 0L
    ) {
        if (liveMode != live) {
            liveMode = live
            // Live mode changes which buttons are shown, so the layout is rebuilt on the next
            // measure.
            twoRows = null
            requestLayout()
        }
        // While a drag is in progress, the user's thumb position and label take priority over
        // player updates.
        if (!dragging) {
            duration = length.coerceAtLeast(0L)
            windowStart = start
            timeline.progress = PlaybackMath.progress(position - windowStart, duration)
            // How far playback trails the end of the window. With start 100000, duration 60000 and
            // position 150000, this is 10000, clamped at zero.
            val behind = (windowStart + duration - position).coerceAtLeast(0L)
            positionLabel.text = if (live)
                // Only a buffered stream more than 4 s behind shows an offset. Otherwise the label
                // reads DIRECT.
                if (buffered && behind > 4_000) "−" + PlaybackMath.time(behind) else "DIRECT"
            else PlaybackMath.time(position)
        }
        // The cases are checked in order, so live always wins over buffered. This uses the stored
        // duration, which a drag leaves unchanged.
        durationLabel.text = when {
            live && !buffered -> "En direct"
            live -> "Retour : " + PlaybackMath.time(duration)
            buffered -> "Chargé : " + PlaybackMath.time(windowStart + duration)
            duration > 0L -> PlaybackMath.time(duration)
            else -> "Durée indisponible"
        }
        // Seeking needs both permission and a positive duration, and the ±10 s buttons follow the
        // timeline.
        timeline.isEnabled = canSeek && duration > 0L
        rewind.isEnabled = timeline.isEnabled
        forward.isEnabled = timeline.isEnabled
        rate.isEnabled = !live
        liveButton.isEnabled = live
        liveButton.contentDescription = "Revenir au direct de la chaîne"
        listOf(rewind, forward, rate).forEach { it.alpha = if (it.isEnabled) 1f else 0.35f }
        playPause.text = if (playing) "❚❚ Pause" else "▶ Lecture"
        playPause.contentDescription = if (playing) "Mettre en pause" else "Lancer la lecture"
        // The trailing zeros and dot are trimmed, so 1.0 shows as "1×", 1.5 as "1.5×" and 2.0 as
        // "2×".
        rate.text = String.format(Locale.FRANCE, "%s×", speed.toString().trimEnd('0').trimEnd('.'))
    }
}
