/*
 * Builds a vertical navigation column for TV screens: a logo on top, a scrolling middle list of
 * favorites, the edition's allowed content sections, refresh, search and assistance, then a
 * subscription label, account and settings pinned below it. Each button runs the callback passed
 * in for it, and the section buttons pass their tag to section. The selected argument is read
 * once, at construction, to mark the matching button activated and gold. Up and down focus between
 * the list buttons is wired explicitly once all views exist. Callers can later refresh the
 * subscription text or move focus to a section.
 */
package com.torlanor.player

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

class TvSidebar(
    c: Context,
    selected: String,
    section: (String) -> Unit,
    sports: () -> Unit,
    issue: () -> Unit,
    settings: () -> Unit,
    refresh: () -> Unit = {},
    search: () -> Unit = {},
    favorites: () -> Unit = {},
    account: () -> Unit = {},
) : LinearLayout(c) {
    val accountButton: Button = TvStyle.action(c, "Mon compte", account)
    val settingsButton: Button = TvStyle.action(c, "Paramètres", settings)
    val refreshButton: Button = TvStyle.action(c, "Actualiser", refresh)
    val searchButton: Button = TvStyle.action(c, "Recherche", search)
    val favoritesButton: Button = TvStyle.action(c, "Favoris", favorites)
    val programsButton: Button = TvStyle.action(c, "Programmes du jour", sports)
    // Its text comes from updateSubscription. It is added to the layout only on wide screens, but
    // it is still updated on narrow ones.
    private val subscription = TvStyle.label(c, "", 11f)
    // Insertion-ordered, so iteration follows the order in which sections are added below. Only
    // tags that AppEdition allows get an entry.
    val sectionButtons = linkedMapOf<String, Button>()
    // True when DeviceUi.widthDp reports under 600. It shrinks the logo and text sizes and keeps
    // the subscription label out of the layout.
    private val narrow = DeviceUi.widthDp(c) < 600

    init {
        val dp = { n: Int -> TvStyle.dp(c, n) }
        orientation = VERTICAL
        setBackgroundColor(TvStyle.NAV)
        setPadding(dp(8), dp(12), dp(8), dp(8))

        addView(
            ImageView(c).also {
                it.setImageResource(R.drawable.torlanor_cinema_logo)
                it.contentDescription = AppEdition.name
                it.scaleType = ImageView.ScaleType.FIT_CENTER
            },
            LayoutParams(-1, dp(if (narrow) 46 else 64)).also { it.bottomMargin = dp(6) },
        )

        val links = ScrollView(c).apply { isFillViewport = false }
        val linksContent = LinearLayout(c).apply { orientation = VERTICAL }
        links.addView(linksContent)
        // Zero height with weight 1 makes the scroll area take all leftover height, so the label,
        // account and settings added later stay pinned to the bottom while the list scrolls.
        addView(links, LayoutParams(-1, 0, 1f))

        fun button(tag: String, text: String, click: () -> Unit) =
            TvStyle.action(c, text, click).apply {
                contentDescription = text
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                // isActivated must be set before the text color line, which reads it.
                isActivated = tag == selected
                setTextColor(if (isActivated) TvStyle.GOLD else 0xFFF1EAF6.toInt())
                background = TvStyle.states(c, true)
                maxLines = 2
                textSize = if (narrow) 13f else 15f
            }

        fun addLink(view: Button, height: Int) {
            linksContent.addView(view, LayoutParams(-1, dp(height)).also { it.bottomMargin = dp(3) })
        }

        // This button is created as a field through TvStyle.action, so the same styling as
        // button() is applied here by hand, without maxLines.
        favoritesButton.apply {
            contentDescription = "Favoris"
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            isActivated = selected == "favorites"
            setTextColor(if (isActivated) TvStyle.GOLD else 0xFFF1EAF6.toInt())
            background = TvStyle.states(c, true)
            textSize = if (narrow) 13f else 15f
        }
        addLink(favoritesButton, 40)
        // Sections appear in this fixed order, skipping any that AppEdition does not allow. For
        // example, with only replay and movie allowed, the list holds Favoris, Replay, Films.
        listOf("live" to "Chaînes TV", "replay" to "Replay", "movie" to "Films", "series" to "Séries")
            .filter { AppEdition.allows(it.first) }
            .forEach { (tag, text) ->
                sectionButtons[tag] = button(tag, text) { section(tag) }
                addLink(sectionButtons[tag]!!, 40)
                // The programs entry goes right after live and is added to the layout only when
                // live is allowed.
                if (tag == "live") {
                    programsButton.apply {
                        contentDescription = "Programmes du jour"
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        maxLines = 2
                        isActivated = selected == "programs"
                        setTextColor(if (isActivated) TvStyle.GOLD else 0xFFF1EAF6.toInt())
                        background = TvStyle.states(c, true)
                        textSize = if (narrow) 12f else 13f
                    }
                    addLink(programsButton, 40)
                }
            }

        // Refresh and search sit below the categories.
        refreshButton.apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL; maxLines = 2
            contentDescription = text; textSize = if (narrow) 13f else 14f
        }
        searchButton.apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL; maxLines = 2
            contentDescription = text; textSize = if (narrow) 13f else 14f
        }
        // Refresh, search and assistance rows are 34 dp tall with a top margin, unlike the 40 dp
        // section rows with a bottom margin.
        linksContent.addView(
            refreshButton,
            LayoutParams(-1, dp(34)).also { it.topMargin = dp(3) },
        )
        linksContent.addView(
            searchButton,
            LayoutParams(-1, dp(34)).also { it.topMargin = dp(3) },
        )
        // Only the text color marks an activated search button. Refresh is never marked activated.
        searchButton.isActivated = selected == "search"
        if (searchButton.isActivated) searchButton.setTextColor(TvStyle.GOLD)
        linksContent.addView(
            TvStyle.action(c, "Assistance", issue).apply {
                contentDescription = "Signaler un souci"
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            },
            LayoutParams(-1, dp(34)).also { it.topMargin = dp(3) },
        )
        subscription.setTextColor(TvStyle.MUTED); subscription.maxLines = 3
        subscription.setPadding(dp(3), dp(5), dp(3), dp(5))
        // On narrow screens the label is built and updated but never shown.
        if (!narrow) addView(subscription, LayoutParams(-1, LayoutParams.WRAP_CONTENT))
        accountButton.apply {
            contentDescription = "Mon compte"
            textSize = if (narrow) 13f else 14f
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        addView(accountButton, LayoutParams(-1, dp(36)).also { it.bottomMargin = dp(5) })
        settingsButton.apply {
            contentDescription = "Paramètres"
            textSize = if (narrow) 13f else 14f
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        addView(settingsButton, LayoutParams(-1, dp(40)))
        // Explicit DPAD links through the sidebar buttons, top to bottom.
        val ordered = listOf(favoritesButton) +
            listOfNotNull(sectionButtons["live"]) +
            (if (AppEdition.allows("live")) listOf(programsButton) else emptyList()) +
            (sectionButtons - "live").values +
            listOf(refreshButton, searchButton)
        // The chain runs favorites, live, programs, then the other sections in map order, then
        // refresh and search. With only replay allowed, it is favorites, replay, refresh, search.
        // Ids come from View.generateViewId in TvStyle.action, so every link resolves. Assistance,
        // account and settings are outside the chain, and its two ends get no explicit outward
        // link.
        ordered.forEachIndexed { index, view ->
            if (index > 0) view.nextFocusUpId = ordered[index - 1].id
            if (index + 1 < ordered.size) view.nextFocusDownId = ordered[index + 1].id
        }
        // Fills the label once at construction. Later changes need another updateSubscription
        // call.
        updateSubscription(BackendClient.subscription)
    }
    fun updateSubscription(data: JSONObject) { subscription.text = SubscriptionDisplay.text(data) }
    // A kind with no button, such as a section the edition disallows, hits the null-safe lookup
    // and does nothing.
    fun focusSection(kind: String) {
        when (kind) {
            "favorites" -> favoritesButton.requestFocus()
            "programs" -> programsButton.requestFocus()
            else -> sectionButtons[kind]?.requestFocus()
        }
    }
}
