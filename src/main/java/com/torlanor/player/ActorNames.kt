/*
 * Pulls actor names out of loosely shaped JSON catalogue items and turns them into searchable
 * keys. from walks the item and nested container objects up to six levels deep and passes every
 * cast-like field to people. people accepts arrays, objects with name fields, JSON embedded in
 * strings, or delimited text, and clean drops placeholder and number-only values. Names are
 * deduplicated by their normalized form, keeping the first spelling. key and matchesKey then
 * compare queries against the normalized names word by word.
 */
package com.torlanor.player

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ActorNames {
    val fields = setOf("cast", "actors", "actor", "starring", "stars")
    val containers = setOf("info", "movie_data", "series_info", "data", "metadata", "credits", "movie", "series", "details")
    /**
     * Compared with the normalized text, which is why entries are written as they look after
     * punctuation turns into spaces, such as "n a".
     */
    private val placeholders = setOf("", "null", "none", "n a", "na", "unknown", "inconnu", "inconnus", "non disponible", "not available", "0", "false")
    private val punctuation = Regex("[^\\p{L}\\p{N}]+")
    private val spaces = Regex("\\s+")
    /**
     * Applied to normalized text, so a value like "1995" or "12 3" is rejected as a name.
     */
    private val numbers = Regex("[0-9 ]+")
    private val separators = Regex("[,;|/\\n•]+")
    private val htmlBreak = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE)
    fun normalized(value: String): String {
        return VodFilters.normalize(value).replace(punctuation, " ").trim().replace(spaces, " ")
    }
    fun tokens(value: String) = normalized(value).split(' ').filter { it.isNotBlank() }.distinct()
    fun probe(value: String) = tokens(value).maxByOrNull { it.length }.orEmpty()
    /**
     * Trims, cuts the value to 250 characters, then returns empty if the result is blank, a
     * placeholder or only digits.
     */
    private fun clean(value: String) = value.trim().take(250).takeIf { it.isNotBlank()
        && normalized(it) !in placeholders && !normalized(it).matches(numbers) }.orEmpty()
    // Recursively collects actor names from arrays, objects or delimited/JSON text, up to depth 6.
    private fun people(value: Any?, depth: Int = 0): List<String> {
        if (depth > 6 || value == null || value == JSONObject.NULL) return emptyList()
        return when (value) {
            is JSONArray -> (0 until minOf(value.length(), 300)).flatMap { index ->
                when (val item = value.opt(index)) {
                    is String -> listOfNotNull(clean(item.replace(',', ' ')).takeIf { it.isNotBlank() })
                    else -> people(item, depth + 1)
                }
            }
            is JSONObject -> {
                // The first non-blank name field wins and stands as the object's only name.
                listOf("name", "actor_name", "full_name", "fullname").firstNotNullOfOrNull { clean(value.optString(it)).takeIf(String::isNotBlank) }?.let { return listOf(it) }
                val first = clean(value.optString("first_name", value.optString("firstname")))
                val last = clean(value.optString("last_name", value.optString("lastname", value.optString("surname"))))
                // Given first "jean" and a blank last name, this yields just "jean" with no stray
                // space.
                if (first.isNotBlank() || last.isNotBlank()) return listOf(listOf(first, last).filter { it.isNotBlank() }.joinToString(" "))
                // Otherwise it recurses into list-like keys and digit-only keys, which covers
                // objects used as arrays such as {"0": ...}, capped at 300 names.
                value.keys().asSequence().filter { key -> key in fields || key in setOf("person", "people", "names", "items", "results") || key.matches(Regex("[0-9]+")) }
                    .flatMap { people(value.opt(it), depth + 1).asSequence() }.take(300).toList()
            }
            is String -> {
                val text = value.trim()
                // Strings up to 1 MiB that start like JSON are parsed and walked; if parsing
                // fails, they fall back to plain delimiter splitting.
                if (text.length <= 1_048_576 && (text.startsWith('[') || text.startsWith('{'))) runCatching {
                    people(if (text.startsWith('[')) JSONArray(text) else JSONObject(text), depth + 1)
                }.getOrDefault(split(text)) else split(text)
            }
            else -> emptyList()
        }
    }
    /**
     * Splits on HTML line breaks, commas, semicolons, pipes, slashes, newlines and bullets, so "a,
     * b<br>c" gives a, b and c.
     */
    private fun split(text: String) = if (normalized(text) in placeholders) emptyList()
        else text.replace(htmlBreak, "\n").split(separators).map(::clean).filter { it.isNotBlank() }.take(300)
    fun from(item: JSONObject): List<String> {
        val unique = linkedMapOf<String, String>()
        fun visit(obj: JSONObject, depth: Int) {
            if (depth > 6) return
            fields.forEach { key -> people(obj.opt(key)).forEach { person ->
                person.replace(',', ' ').let { clean -> normalized(clean).takeIf { it.isNotBlank() }?.let { unique.putIfAbsent(it, clean) } } } }
            containers.forEach { key -> obj.optJSONObject(key)?.let { visit(it, depth + 1) } }
        }
        visit(item, 0)
        return unique.values.take(300)
    }
    fun display(item: JSONObject) = from(item).joinToString(", ")
    /**
     * Each name becomes " <normalized> " and the names are joined by "|", so every segment has a
     * space on both sides for whole-word tests.
     */
    fun key(item: JSONObject) = from(item).joinToString("|") { " ${normalized(it)} " }
    // True when a single actor segment of the key contains every query token.
    fun matchesKey(key: String, query: String): Boolean { return (tokens(query).takeIf { it.isNotEmpty() } ?: return false).let { tokens ->
        key.split('|').any { actor -> tokens.all { token -> " $token ".let { actor.contains(if (tokens.size == 1) " $token" else it) } } } }
    }
    /**
     * With a single query token the segment only needs " token", which matches a word prefix:
     * "han" finds " tom hanks ". With several tokens, each must appear as a whole word in the same
     * actor's segment.
     */
    @Throws(JSONException::class)
    fun matches(cast: String, query: String) = matchesKey(key(JSONObject().put("cast", cast)), query)
}
