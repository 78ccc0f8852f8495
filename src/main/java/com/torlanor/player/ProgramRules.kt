/*
 * Sorts live channels by country, groups quality variants of the same channel, tags guide events
 * with a sport, and filters programs for one calendar day. channels() reads category groups and
 * stream items and applies per-account country overrides saved in SharedPreferences. It then
 * detects each channel's country with country() and groups channels under canonical() keys.
 * slots() turns raw event JSON into ProgramSlots labelled by sport(), and forDay() filters and
 * orders DailyPrograms. All text matching runs on fold() output, and the compiled regexes are
 * cached in a map that several threads can use at once.
 */
package com.torlanor.player

import android.content.Context
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal object ProgramRules {
    /**
     * Day bounds and the "today" check use this fixed zone instead of the device zone.
     */
    val zone: ZoneId = ZoneId.of("Europe/Paris")
    /**
     * The key is the raw alternation text, so each distinct pattern is compiled once and then
     * reused.
     */
    private val patterns = ConcurrentHashMap<String, Regex>()
    /**
     * sport() returns the first entry whose pattern matches, so the order decides ties. The
     * patterns expect folded, accent-free lowercase text.
     */
    private val disciplines = listOf(
        "Football" to "football|soccer|voetbal|ligue [12]|ligue des champions|champions league|europa league|premier league|bundesliga|serie a|liga|jupiler|pro league|coupe du monde|euro [0-9]{4}",
        "Rugby" to "rugby|top 14|pro d2|six nations|6 nations|champions cup|challenge cup",
        "Tennis" to "tennis|roland garros|wimbledon|atp|wta|davis cup",
        "Cyclisme" to "cyclisme|cycling|wielrennen|velo|tour de france|giro|vuelta|cyclo cross|paris roubaix",
        "Basket" to "basket|basketball|nba|wnba|euroleague|eurobasket",
        "Handball" to "handball|handbal",
        "Sports mécaniques" to "formule [12]|formula [12]|f1|f2|f3|motogp|moto gp|moto2|moto3|superbike|nascar|rallye|rally|endurance|le mans|automobilisme",
        "Combat" to "boxe|boxing|boksen|mma|ufc|judo|karate|kickboxing|wrestling|lutte",
        "Volley" to "volley|volleyball",
        "Autres sports" to "athletisme|athletics|natation|swimming|hockey|golf|snooker|biathlon|ski|escrime|gymnastique|gymnastics|equitation|sailing|voile|badminton|padel|baseball|softball|lacrosse|cricket|jeux olympiques|olympic|paralympic|triathlon|marathon|e sports|esport",
    )

    fun today(): LocalDate = LocalDate.now(zone)

    /**
     * Returns epoch seconds [start, next start). Taking the next day's own midnight, instead of
     * adding 86400, keeps daylight-saving days at 23 or 25 hours.
     */
    fun bounds(day: LocalDate): Pair<Long, Long> = day.atStartOfDay(zone).toEpochSecond() to day.plusDays(1).atStartOfDay(zone).toEpochSecond()

    /**
     * NFD splits accented letters into a base letter plus combining marks, which are then removed,
     * so "Télé Française" becomes "tele francaise". The curly apostrophe becomes a plain one.
     */
    fun fold(raw: String): String = Normalizer.normalize(raw, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT).replace('\u2019', '\'')

    // Whole-word match of an alternation, with the compiled regex cached per pattern
    private fun word(text: String, pattern: String): Boolean = patterns.getOrPut(pattern) {
        // Word edges are any character outside [a-z0-9], so the input must already be folded. The
        // lookahead leaves the trailing separator free for the next match.
        Regex("(?:^|[^a-z0-9])(?:$pattern)(?=$|[^a-z0-9])")
    }.containsMatchIn(text)

    /**
     * Returns "FR", "BE", "OTHER" or "" when unknown or ambiguous. It checks country words first,
     * then a leading fr/be/bel tag, then known channel keys.
     */
    fun country(raw: String): String {
        val folded = fold(raw)
        val fr = word(folded, "france|francais|francaise")
        val be = word(folded, "belgique|belgium|belgie|belgien|belge|vlaanderen|wallonie")
        // A name that mentions both countries is ambiguous.
        if (fr && be) return ""
        if (be) return "BE"
        val other = word(folded, "suisse|switzerland|canada|maroc|morocco|algerie|tunisie|italia|italie|espagne|spain|portugal|germany|allemagne|deutschland|netherlands|nederland|pays bas|united kingdom|royaume uni|usa|united states|turquie|turkey")
        // France named together with another country, such as "France Canada", is ambiguous.
        if (fr) return if (other) "" else "FR"
        if (other) return "OTHER"
        "^[^a-z0-9]*(fr|be|bel)(?:[0-9])?(?=[^a-z0-9]|$)".toRegex().find(folded)?.groupValues?.get(1)
            ?.let { return if (it == "fr") "FR" else "BE" }
        // Known channel keys are the last resort, e.g. "TF1 HD" → "tf1" → "FR".
        val key = canonical(raw)
        if (key in setOf("tf1", "france2", "france3", "france4", "france5", "franceo", "franceinfo", "france24", "tfx", "tf1seriesfilms", "m6", "w9", "6ter", "rmcdecouverte", "rmcstory", "lachainelequipe")) return "FR"
        return if (key in setOf("laune", "ladeux", "latrois", "tipik", "rtbflaune", "rtbftipik", "rtbflatrois", "rtltvi", "rtlclub", "plugrtl", "vrt1", "een", "vrtcanvas", "canvas", "vtm", "vtm2", "vtm3", "vtm4", "ketnet", "be1", "beseries", "becine")) "BE" else ""
    }

    // Strips the country prefix and quality tags, leaving only alphanumerics
    fun canonical(raw: String): String {
        // Removes a leading tag such as "FR |" or "BEL2 -". The separator is required, so "France
        // 2" keeps its text.
        var name = fold(raw).replace("^[^a-z0-9]*(?:fr|be|bel)(?:[0-9])?\\s*[|:/_-]\\s*".toRegex(), "")
        // Quality tokens become spaces before all non-alphanumerics are dropped. Only the trailing
        // edge is checked, so "FR | TF1 HD" and "tf1hd" both give "tf1", and "Canal+" gives
        // "canalplus".
        name = name.replace("(?:fhd|uhd|hd|sd|hevc|h[ ._-]?26[45]|4k|8k|1080p|720p)(?=$|[^a-z0-9])".toRegex(), " ")
            .replace("+", "plus").replace("[^a-z0-9]".toRegex(), "")
        // Aliases map alternate names onto one key so their variants group together.
        return when (name) {
            "rtbf1" -> "laune"
            "rtbf2" -> "tipik"
            "clubrtl" -> "rtlclub"
            else -> name
        }
    }

    /**
     * A favorite adds 1000, so it outranks any non-favorite. A favorite HD scores 1030, while a
     * plain 4K scores 50. "hd" is a plain substring test and may match inside other words.
     */
    internal fun quality(item: JSONObject, favorites: Set<String>): Int {
        val name = fold(item.optString("name")); return (if ("live:${item.optString("stream_id")}" in favorites) 1000 else 0) + when {
            word(name, "4k|uhd|8k") -> 50
            "fhd" in name || "1080p" in name -> 40
            "hd" in name -> 30
            else -> 10
        }
    }

    /**
     * Maps a category id to "FR", "BE" or "EXCLUDE", stored as JSON in a prefs file per account
     * hash. Missing or corrupt JSON yields an empty object.
     */
    fun overrides(c: Context, account: String): JSONObject =
        runCatching { JSONObject(c.getSharedPreferences("program_groups_${CatalogCache.hash(account)}", Context.MODE_PRIVATE).getString("countries", "{}") ?: "{}") }.getOrElse { JSONObject() }

    fun setCountry(c: Context, account: String, id: String, value: String) {
        val values = overrides(c, account)
        // A blank value clears the override. Values other than the three accepted ones leave the
        // map as it was, though it is still written back.
        if (value.isBlank()) values.remove(id) else if (value in setOf("FR", "BE", "EXCLUDE")) values.put(id, value)
        c.getSharedPreferences("program_groups_${CatalogCache.hash(account)}", Context.MODE_PRIVATE).edit().putString("countries", values.toString()).apply()
    }

    fun channels(c: Context, account: String, groups: List<JSONObject>, items: List<JSONObject>): List<ProgramChannel> {
        // Maps each category id to the country detected from its group name.
        val categories = groups.associate { it.optString("category_id") to country(it.optString("category_name")) }
        val rules = overrides(c, account)
        val favorites = FavoriteLibrary.ids(c)
        val output = linkedMapOf<String, MutableList<JSONObject>>()
        for (item in items) {
            val id = item.optString("stream_id")
            val allCategories = ContentAccess.ids(item)
            // Only numeric stream ids are kept, and radio streams are skipped.
            if (!id.matches("[0-9]+".toRegex()) || item.optString("stream_type").contains("radio", ignoreCase = true)) continue
            if (ContentAccess.blocked(c, "live", item)) continue
            // One hidden or excluded category is enough to drop the item.
            if (allCategories.any { value -> FolderPreferences.isHidden(c, account, "live", value) || rules.optString(value) == "EXCLUDE" }) continue
            // Items with no category are dropped whenever any live folder is hidden.
            if (allCategories.isEmpty() && FolderPreferences.anyHidden(c, account, "live")) continue
            // A manual override wins, then a single unambiguous category country, then the channel name
            val signals = allCategories.map { value -> rules.optString(value) }
            val override = signals.firstOrNull { it == "FR" || it == "BE" }
            // Categories that disagree give more than one candidate, so singleOrNull falls through
            // to the channel name.
            val candidates = allCategories.mapNotNull { value -> categories[value] }.filter(String::isNotEmpty).distinct()
            val detected = override ?: candidates.singleOrNull() ?: country(item.optString("name"))
            // This drops "OTHER" and undetected names.
            if (detected !in setOf("FR", "BE")) continue
            val key = canonical(item.optString("name"))
            if (key.isBlank()) continue
            val safe = LastChannelStore.safeItem(item) ?: continue
            // Keys look like "BE:laune". A stream id is added only once per key.
            val variants = output.getOrPut("$detected:$key") { mutableListOf() }
            if (variants.none { it.optString("stream_id") == id }) variants.add(safe)
        }
        // Sport channels come first, judged by the best-quality variant's name, then country, then
        // name.
        return output.map { (key, variants) ->
            ProgramChannel(key.substringBefore(':'), key.substringAfter(':'), variants.sortedByDescending { quality(it, favorites) })
        }.sortedWith(compareByDescending<ProgramChannel> { sportChannel(it.variants.first().optString("name")) }.thenBy { it.country }.thenBy { it.name })
    }

    /**
     * Substrings match without word edges, so "sport" anywhere in the name counts.
     */
    internal fun sportChannel(name: String): Boolean =
        Regex("bein|eurosport|canal.*(?:sport|foot|f1|moto)|rmc.*sport|dazn|eleven|play.*sport|equidia|golf|automoto|sport|equipe").containsMatchIn(fold(name))

    fun sport(title: String, category: String, channel: String): String {
        val metadata = fold("$title $category"); val titleText = fold(title)
        // Magazines, recaps and similar formats get no sport, even when a discipline word appears.
        if (word(titleText, "magazine|documentaire|documentary|journal|debrief|resume|highlights|best of|talk show|stade 2|telefoot|canal football club")) return ""
        disciplines.firstOrNull { (_, pattern) -> word(metadata, pattern) }?.let { return it.first }
        // Without a named discipline, only sport categories or sport channels earn the generic
        // label.
        if (!word(fold(category), "sport|sports") && !sportChannel(channel)) return ""
        return if (title.isBlank() || word(titleText, "programme|programmes|fin des programmes|interruption|teleshopping|publicite|coming soon")) "" else "Autres sports"
    }

    fun slots(events: JSONArray, channel: String): List<ProgramSlot> {
        val output = linkedMapOf<String, ProgramSlot>()
        for (index in 0 until events.length()) {
            val event = events.optJSONObject(index) ?: continue
            val start = event.optLong("start"); val end = event.optLong("end"); val title = event.optString("title").trim().take(600)
            // Skips events with missing or reversed times, an end past the fixed limit, or a blank
            // title.
            if (start <= 0L || end <= start || end > 4_102_444_800L || title.isBlank()) continue
            // With no usable id, the fallback is built from the start time and the folded title.
            val id = event.optString("id").take(150).ifBlank { "$start:${fold(title)}" }
            val category = listOf("category", "categories", "genre", "sport").joinToString(" ") { event.optString(it) }
            // Events with the same start and title replace each other
            output["$start:${fold(title)}"] = ProgramSlot(id, title, start, end, sport(title, category, channel))
        }
        // After sorting, the 1000 latest slots by start time are kept.
        return output.values.sortedBy { it.start }.takeLast(1000)
    }

    fun forDay(programs: List<DailyProgram>, day: LocalDate, country: String = "", sportsOnly: Boolean = false, query: String = "", wholeDay: Boolean = false, now: Long = Instant.now().epochSecond): List<DailyProgram> {
        val (start, end) = bounds(day); val text = fold(query.trim())
        // Keeps programs that overlap the day. On today's date, unless wholeDay is set, programs
        // that have already ended are hidden. The query is matched against the folded title,
        // channel name and sport.
        return programs.filter { program ->
            program.slot.start < end && program.slot.end > start && (country.isEmpty() || program.country == country) &&
                (!sportsOnly || program.slot.sport.isNotEmpty()) && (wholeDay || day != Instant.ofEpochSecond(now).atZone(zone).toLocalDate() || program.slot.end > now) &&
                (text.isBlank() || fold("${program.slot.title} ${program.channel.optString("name")} ${program.slot.sport}").contains(text))
        }.distinctBy(DailyProgram::key).sortedWith(compareBy<DailyProgram> { if (!wholeDay && it.slot.start <= now && it.slot.end > now) 0 else 1 }.thenBy { it.slot.start }.thenBy { it.channel.optString("name") })
    }
}
