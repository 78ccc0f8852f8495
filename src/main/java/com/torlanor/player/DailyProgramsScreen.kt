/*
 * Shows one day's French and Belgian TV programmes as a focusable list, with controls above it for
 * the day, channel groups, country, sport, all-day and text search. The caller pushes data in
 * through show(); render() then drops programmes the current parental account may not see or has
 * hidden. It passes the rest through ProgramRules.forDay with the active filters and refreshes the
 * list and status texts. Filter widgets rebuild ProgramFilters in filter(), report it through
 * changeFilters and re-render. Day changes only go out through changeDay, since day is fixed per
 * instance. While the screen is active and attached, a one-second poll re-renders when folder or
 * parental settings change.
 */
package com.torlanor.player

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * now returns epoch seconds and is read for live flags, reminder-versus-open decisions and forDay,
 * so a fixed clock can be injected.
 */
internal class DailyProgramsScreen(
    c: Activity, private val account: String, val day: LocalDate, initial: ProgramFilters,
    private val changeDay: (LocalDate) -> Unit, private val changeFilters: (ProgramFilters) -> Unit,
    private val chooseGroups: (List<JSONObject>) -> Unit, private val open: (JSONObject) -> Unit,
    private val now: () -> Long = { Instant.now().epochSecond }
) : LinearLayout(c) {
    // current is the programme getView last bound to this row; pressed is a copy taken at touch or
    // key down and consumed by the click.
    class Row(val root: LinearLayout, val logo: ImageView, val time: TextView, val title: TextView, val channel: TextView) {
        var current: DailyProgram? = null
        var pressed: DailyProgram? = null
    }
    private val artwork = ChannelArtwork(c)
    private var snapshot = ProgramsSnapshot()
    private var filters = initial
    // Stays true until init finishes, so the listeners that setSelection, isChecked and setText
    // can fire during setup do not call filter() and report the initial filters back to the
    // caller.
    private var changing = true
    private var active = true
    private val handler = Handler(Looper.getMainLooper())
    // Last fingerprint() value seen by the guard; a different value triggers render().
    private var access = 0
    // The filtered, ordered list the adapter reads; it is replaced on each render().
    private var values: List<DailyProgram> = emptyList()
    val coverage = TvStyle.label(c, "Chargement des chaînes françaises et belges…", 12f)
    val empty = TvStyle.label(c, "Recherche des programmes…", 15f).apply { gravity = Gravity.CENTER; setPadding(d(16), 0, d(16), 0) }
    val country = GoldChoices.spinner(c)
    val sport = CheckBox(c).apply { text = "Sport"; setTextColor(TvStyle.GOLD); isChecked = initial.sport; textSize = 13f }
    val wholeDay = CheckBox(c).apply { text = "Toute la journée"; setTextColor(TvStyle.MUTED); isChecked = initial.wholeDay; textSize = 12f; maxLines = 2 }
    val search = TvStyle.field(c, "Rechercher un programme, une équipe ou une chaîne").apply { setText(initial.query) }
    // Enabled only once a snapshot with at least one group arrives through show().
    private val groupsButton = TvStyle.action(c, "Groupes") { chooseGroups(snapshot.groups) }.apply { isEnabled = false; contentDescription = "Choisir les groupes de chaînes françaises et belges" }
    val programs = ListView(c).apply { itemsCanFocus = true; divider = null; dividerHeight = d(5); cacheColorHint = 0; selector = ColorDrawable(0) }
    private val clock = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE).withZone(ProgramRules.zone)
    private val adapter = object : BaseAdapter() {
        override fun getCount() = values.size
        override fun getItem(position: Int) = values[position]
        // The id is derived from the hash of the programme key, not from its position.
        override fun getItemId(position: Int) = values[position].key.hashCode().toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Views are reused when their tag is a Row; otherwise a new row is built and its
                // listeners are wired once.
                val row = (convertView?.tag as? Row) ?: LinearLayout(c).run {
                        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(d(10), d(8), d(10), d(8))
                        background = TvStyle.states(context); isFocusable = true; isClickable = true
                        layoutParams = AbsListView.LayoutParams(-1, -2)
                        val logo = ImageView(c).apply { scaleType = ImageView.ScaleType.FIT_CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
                        addView(logo, LinearLayout.LayoutParams(d(44), d(44)).apply { marginEnd = d(10) })
                        val details = LinearLayout(c).apply { orientation = VERTICAL }
                        val time = TvStyle.label(c, "", 12f).apply { setTextColor(TvStyle.MUTED) }
                        val title = TvStyle.label(c, "", 16f).apply { setTypeface(null, Typeface.BOLD); maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
                        val channel = TvStyle.label(c, "", 13f).apply { setTextColor(TvStyle.GOLD); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                        details.addView(time)
                        details.addView(title, LinearLayout.LayoutParams(-1, -2).apply { topMargin = d(3); bottomMargin = d(4) })
                        details.addView(channel)
                        addView(details, LinearLayout.LayoutParams(0, -2, 1f))
                        val row = Row(this, logo, time, title, channel)
                        tag = row
                        // Remember the program under the finger or D-pad press, since the row may be rebound before the click arrives
                        setOnTouchListener { _, event ->
                            when (event.actionMasked) {
                                MotionEvent.ACTION_DOWN -> row.pressed = row.current
                                MotionEvent.ACTION_CANCEL -> row.pressed = null
                            }
                            // Returning false leaves normal press and click handling to the view.
                            false
                        }
                        setOnKeyListener { _, code, event ->
                            if (code in setOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER) && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                                row.pressed = row.current
                            }
                            false
                        }
                        setOnClickListener {
                            // The captured programme wins over the current binding, and it is
                            // cleared so a later click cannot reuse it.
                            val selected = row.pressed ?: row.current
                            row.pressed = null
                            // Routing through performItemClick sends both touch and D-pad clicks
                            // to the list's single item-click listener; the position is found by
                            // equality in values.
                            selected?.let { programs.performItemClick(this, values.indexOf(it), getItemId(values.indexOf(it))) }
                        }
                        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                            override fun onViewAttachedToWindow(view: View) = Unit
                            // A recycled or removed row drops any pending press.
                            override fun onViewDetachedFromWindow(view: View) { row.pressed = null }
                        })
                        row
                }
                val program = values[position]; val slot = program.slot
                // A slot is live when start <= now < end; for 20:00–21:00 and now 20:30 the row
                // shows " · EN COURS", and at exactly 21:00 it no longer does.
                val live = slot.start <= now() && slot.end > now()
                val startDate = Instant.ofEpochSecond(slot.start); val endDate = Instant.ofEpochSecond(slot.end)
                row.current = program
                // A "dd/MM " prefix is added only when the slot starts on another calendar day in
                // ProgramRules.zone than the screen's day, for example a programme starting late
                // the previous evening.
                val date = if (startDate.atZone(ProgramRules.zone).toLocalDate() != day) startDate.atZone(ProgramRules.zone).format(DateTimeFormatter.ofPattern("dd/MM ", Locale.FRANCE)) else ""
                row.time.text = date + clock.format(startDate) + " – " + clock.format(endDate) + (if (live) " · EN COURS" else "") + if (!slot.sport.isNullOrBlank()) " · ${slot.sport}" else ""
                row.title.text = slot.title
                // Any country other than "FR" is labelled Belgique.
                row.channel.text = (if (program.country == "FR") "France" else "Belgique") + " · ${program.channel.optString("name")}"
                val icon = program.channel.optString("stream_icon")
                // The logo is loaded only when its tag differs from the icon, so rebinding the
                // same channel skips the load.
                if (row.logo.tag != icon) artwork.load(row.logo, icon)
                row.root.contentDescription = "${row.time.text} · ${slot.title} · ${row.channel.text}"
                return row.root
        }
    }
    init {
        orientation = VERTICAL; setBackgroundColor(TvStyle.BG)
        addView(LinearLayout(c).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The earliest reachable day is yesterday: the previous arrow turns off once day
            // equals today minus one.
            val previous = TvStyle.action(c, "‹") { changeDay(day.minusDays(1)) }.apply { contentDescription = "Jour précédent"; isEnabled = day > ProgramRules.today().minusDays(1) }
            addView(previous, LinearLayout.LayoutParams(d(42), d(40)))
            addView(TvStyle.action(c, day.format(DateTimeFormatter.ofPattern("EEEE dd MMMM yyyy", Locale.FRANCE))) {
                // DatePickerDialog uses zero-based months, hence month + 1 on the way out and
                // monthValue - 1 on the way in.
                DatePickerDialog(c, { _, year, month, dayOfMonth -> changeDay(LocalDate.of(year, month + 1, dayOfMonth)) }, day.year, day.monthValue - 1, day.dayOfMonth).apply {
                    // The picker allows the same range as the arrows, yesterday through today plus
                    // 31 days, measured at midnight in ProgramRules.zone.
                    datePicker.minDate = ProgramRules.today().minusDays(1).atStartOfDay(ProgramRules.zone).toInstant().toEpochMilli()
                    datePicker.maxDate = ProgramRules.today().plusDays(31).atStartOfDay(ProgramRules.zone).toInstant().toEpochMilli()
                    show()
                }
            }.apply { maxLines = 2; contentDescription = "Choisir la date" }, LinearLayout.LayoutParams(0, d(40), 1f).apply { setMargins(d(4), 0, d(4), 0) })
            // The next arrow turns off at today plus 31, matching the picker's maxDate.
            val next = TvStyle.action(c, "›") { changeDay(day.plusDays(1)) }.apply { contentDescription = "Jour suivant"; isEnabled = day < ProgramRules.today().plusDays(31) }
            addView(next, LinearLayout.LayoutParams(d(42), d(40)))
            addView(groupsButton, LinearLayout.LayoutParams(d(76), d(40)).apply { marginStart = d(5) })
        })
        addView(TvStyle.label(c, "Heure de Paris / Bruxelles · direct ou rappel pour un programme à venir", 11f).apply { setTextColor(TvStyle.MUTED); setPadding(0, d(6), 0, d(5)) })
        addView(LinearLayout(c).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            GoldChoices.set(country, listOf("France et Belgique", "France", "Belgique"))
            country.contentDescription = "Pays des chaînes"
            // Indexes follow the list above: "FR" is 1, "BE" is 2, and anything else, including
            // empty, selects both countries at 0.
            country.setSelection(when (initial.country) { "FR" -> 1; "BE" -> 2; else -> 0 })
            addView(country, LinearLayout.LayoutParams(0, d(38), 1.5f))
            addView(sport, LinearLayout.LayoutParams(0, d(38), .8f))
            addView(wholeDay, LinearLayout.LayoutParams(0, d(38), 1.3f))
        })
        addView(search, LinearLayout.LayoutParams(-1, d(36)))
        country.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Every filter widget is ignored while changing is true, so only user edits reach
            // filter().
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (!changing) filter() }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        sport.setOnCheckedChangeListener { _, _ -> if (!changing) filter() }
        wholeDay.setOnCheckedChangeListener { _, _ -> if (!changing) filter() }
        search.addTextChangedListener(object : TextWatcher { override fun afterTextChanged(s: Editable?) = Unit; override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { if (!changing) filter() } })
        coverage.setTextColor(TvStyle.MUTED); coverage.maxLines = 3; coverage.setPadding(0, d(6), 0, d(6)); addView(coverage)
        addView(FrameLayout(c).apply { programs.adapter = adapter
            // A programme that has not started yet schedules a reminder with its title, start and
            // end; a live or finished one opens its channel.
            programs.setOnItemClickListener { _, _, position, _ ->
                values.getOrNull(position)?.let { if (it.slot.start > now()) ReminderCenter.programme(c, account, it.channel, JSONObject().put("title", it.slot.title).put("start", it.slot.start).put("end", it.slot.end)) else open(it.channel) }
            }
            addView(programs, FrameLayout.LayoutParams(-1, -1)); addView(empty, FrameLayout.LayoutParams(-1, -1))
        }, LinearLayout.LayoutParams(-1, 0, 1f)); changing = false
    }
    // Re-renders every second when folder or parental settings change while the screen is shown
    private val guard = object : Runnable { override fun run() { if (active && isAttachedToWindow()) { fingerprint().let { if (it != access) { access = it; render() } }; handler.postDelayed(this, 1_000) } } }
    // Converts dp to pixels for all the layout sizes here.
    private fun d(value: Int) = TvStyle.dp(context, value)
    // Maps the spinner back to a country code: 1 is "FR", 2 is "BE", and 0 is "" for both. The new
    // filters are reported before re-rendering.
    private fun filter() { filters = ProgramFilters(when (country.selectedItemPosition) { 1 -> "FR"; 2 -> "BE"; else -> "" }, sport.isChecked, wholeDay.isChecked, search.text.toString()); changeFilters(filters); render() }
    fun show(value: ProgramsSnapshot) { snapshot = value; groupsButton.isEnabled = value.groups.isNotEmpty(); render() }
    private fun render() {
        // Saves the first visible index and its pixel offset so the scroll position survives the
        // refresh; with first 40 and a new list of 12 items, it is clamped to 11.
        val first = programs.firstVisiblePosition; val top = programs.getChildAt(0)?.top ?: 0
        // Every programme is dropped when this screen's account is not the current parental
        // session account. Otherwise a channel is removed if ContentAccess blocks it or if any of
        // its ids is hidden in this account's live folders.
        values = ProgramRules.forDay(snapshot.programs.filter { account == ParentalSession.currentAccount() && !ContentAccess.blocked(context, "live", it.channel) && ContentAccess.ids(it.channel).none { id -> FolderPreferences.isHidden(context, account, "live", id) } }, day, filters.country, filters.sport, filters.query, filters.wholeDay, now())
        adapter.notifyDataSetChanged(); if (values.isNotEmpty()) programs.setSelectionFromTop(first.coerceAtMost(values.lastIndex), top)
        empty.visibility = if (values.isNotEmpty()) GONE else VISIBLE
        // Message priority: still loading, then no channels at all (the snapshot error if not
        // blank), then no guide for the date, and otherwise filters that match nothing.
        empty.text = when { snapshot.loading -> "Recherche des programmes…"; snapshot.total == 0 -> snapshot.error.ifBlank { "Aucune chaîne française ou belge disponible." }; snapshot.covered == 0 -> "Le fournisseur ne transmet pas de guide couvrant cette date. Essayez une autre date ou Actualiser."; else -> "Aucun programme ne correspond à ces filtres." }
        val status = if (snapshot.loading) "Chargement" else "Analyse terminée"
        // While nothing is loaded yet, only the loading text shows. Otherwise it reports
        // done/total channels and the visible programme count, plus unavailable and stale guide
        // counts when above zero and the error on a new line.
        coverage.text = if (snapshot.total == 0 && snapshot.loading) "Chargement des chaînes françaises et belges…" else "$status · ${snapshot.done}/${snapshot.total} chaînes · ${values.size} programmes" + (if (snapshot.unavailable > 0) " · ${snapshot.unavailable} guides indisponibles" else "") + (if (snapshot.stale > 0) " · ${snapshot.stale} guides anciens" else "") + (if (snapshot.error.isNullOrBlank()) "" else "\n${snapshot.error}")
    }
    // Combines hashes of this account's folder and parental preferences with the allowed state and
    // the current account, so a change in any of them usually changes the value and triggers a
    // render.
    private fun fingerprint() = context.getSharedPreferences("folders_$account", Context.MODE_PRIVATE).all.hashCode() * 31 + context.getSharedPreferences("parental_$account", Context.MODE_PRIVATE).all.hashCode() * 17 + ParentalSession.allowed(account).hashCode() + ParentalSession.currentAccount().hashCode()
    // The baseline is taken on attach, so the first poll renders only if something changes after
    // the screen is shown.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); access = fingerprint(); if (active) handler.postDelayed(guard, 1_000) }
    // Stops polling once the view leaves the window.
    override fun onDetachedFromWindow() { handler.removeCallbacks(guard); super.onDetachedFromWindow() }
    // Pending polls are removed first so reactivation never leaves two loops running; becoming
    // active again renders at once, then resumes polling.
    fun setActive(value: Boolean) { active = value; handler.removeCallbacks(guard); if (value && isAttachedToWindow()) { render(); handler.postDelayed(guard, 1_000) } }
    // Stops polling for good and releases the artwork loader.
    fun close() { setActive(false); artwork.close() }
}
