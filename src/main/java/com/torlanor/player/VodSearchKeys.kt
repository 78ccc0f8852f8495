/*
 * Derives search keys from catalog entries: a title key, a release year taken from several date
 * and name fields, and a change stamp. title removes tags and then takes the middle segment of
 * CatalogVariants.canonical's pipe-separated key. stamp returns a stored _catalog_stamp when one
 * is present, and otherwise hashes the identifying and timestamp fields.
 */
package com.torlanor.player

import java.security.MessageDigest
import org.json.JSONObject

internal object VodSearchKeys {
    /**
     * Strips repeated leading language markers in bracket, pipe-wrapped or trailing-separator
     * form; for example, "[VF] |MULTI| Title" becomes "Title".
     */
    private val prefix = Regex(
        "^\\s*(?:(?:\\[(?:FR|EN|VF|VO|VOSTFR|MULTI|VFF|VFQ)\\]|\\|(?:FR|EN|VF|VO|VOSTFR|MULTI)\\||(?:FR|EN|VF|VO|VOSTFR|MULTI)\\s*[|:-])\\s*)+",
        RegexOption.IGNORE_CASE
    )
    /**
     * Word boundaries leave a word such as HDRip untouched.
     */
    private val extraTags = Regex(
        "\\b(?:VFI|HDR10|HDR|SDR|DOLBY[ -]?VISION|DTS|EAC3|AC3|AAC)\\b",
        RegexOption.IGNORE_CASE
    )

    fun title(kind: String, name: String): String {
        val withoutTags = extraTags.replace(prefix.replace(name, ""), " ")
        val withoutYear = JSONObject().put("name", withoutTags)
        // The search key is the middle part of the canonical variant key.
        return CatalogVariants.canonical(kind, withoutYear)
            .substringAfter('|').substringBeforeLast('|')
            .trim()
    }

    fun year(item: JSONObject): String = VodFilters.releaseYear(
        item.optString("year"), item.optString("release_year"),
        item.optString("releasedate"), item.optString("releaseDate"),
        item.optString("release_date"), item.optString("name"), item.optString("title")
    )

    fun stamp(kind: String, item: JSONObject): String = item.optString("_catalog_stamp")
        .ifBlank {
            // A NUL separator keeps field boundaries distinct, so "ab","c" and "a","bc" hash
            // differently.
            val key = listOf(kind, VodPresentation.id(kind, item), item.optString("name"), year(item),
                item.optString("added"), item.optString("last_modified"), item.optString("tmdb", item.optString("tmdb_id")))
                .joinToString("\u0000")
            // SHA-256 of the joined fields as lowercase hex.
            val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            val hex = StringBuilder(64)
            for (b in digest) {
                hex.append("0123456789abcdef"[b.toInt() ushr 4 and 0xf])
                hex.append("0123456789abcdef"[b.toInt() and 0xf])
            }
            hex.toString()
        }
}
