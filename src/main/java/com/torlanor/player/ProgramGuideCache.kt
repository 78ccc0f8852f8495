/*
 * Stores program guides as JSON files on disk, one file per hashed key inside a folder hashed from
 * scope under daily_programs. get returns a guide only when its file is at most 2 MiB and its
 * timestamp is at most one day old, and it drops malformed slots. put skips writes older than the
 * stored guide, writes through a temporary file renamed into place, then trims files across every
 * scope. Errors are swallowed, so get returns null and put returns normally.
 */
package com.torlanor.player

import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class ProgramGuideCache(
    root: File,
    scope: String,
    private val maxBytes: Long = 48L * 1024L * 1024L,
) {
    private val base = File(root, "daily_programs")
    private val folder = File(base, CatalogCache.hash(scope)).apply { mkdirs() }

    private fun file(key: String) = File(folder, "${CatalogCache.hash(key)}.json")

    fun get(key: String): ProgramGuide? = runCatching {
        val target = file(key).takeIf { it.isFile && it.length() <= 2L * 1024L * 1024L } ?: return null
        val root = JSONObject(target.readText())
        val at = root.optLong("at")
        // A timestamp in the future gives a negative age and is rejected too.
        val age = System.currentTimeMillis() - at
        // Entries older than one day are ignored.
        if (age !in 0L..86_400_000L) return null
        val programs = root.optJSONArray("programs") ?: return null
        ProgramGuide(
            channelId = root.getString("channel_id"),
            slots = (0 until programs.length()).mapNotNull { index ->
                val value = programs.optJSONObject(index) ?: return@mapNotNull null
                val start = value.optLong("start")
                val end = value.optLong("end")
                val title = value.optString("title")
                // A slot needs a positive start, an end after it and a non-blank title; start 100
                // with end 100 is dropped.
                if (start <= 0L || end <= start || title.isBlank()) return@mapNotNull null
                ProgramSlot(
                    id = value.optString("id"),
                    title = title,
                    start = start,
                    end = end,
                    sport = value.optString("sport"),
                )
            },
            at = at,
        )
    }.getOrNull()

    @Synchronized
    fun put(key: String, guide: ProgramGuide) {
        runCatching {
            // A stored guide with a later at wins and the write is skipped; equal timestamps are
            // overwritten, and expired entries read as null and are replaced.
            if ((get(key)?.at ?: 0L) > guide.at) return
            folder.mkdirs()
            val target = file(key)
            val temporary = File(folder, "${UUID.randomUUID()}.tmp")
            try {
                temporary.writeText(JSONObject().put("channel_id", guide.channelId)
                    .put("at", guide.at).put("programs", JSONArray(guide.slots.map(ProgramSlot::json))).toString())
                if (!temporary.renameTo(target)) throw IOException("Cache indisponible.")
            } finally {
                // After a successful rename this finds nothing; after a failed write or rename it
                // removes the leftover file.
                temporary.delete()
            }
            var total = base.walkTopDown().filter(File::isFile).sumOf(File::length)
            // Oldest files come first; each is deleted while the total exceeds maxBytes or when it
            // is over a day old, so expired files go even under the limit.
            base.walkTopDown().filter(File::isFile).sortedBy(File::lastModified).forEach { old ->
                if (total <= maxBytes &&
                    System.currentTimeMillis() - old.lastModified() <= 86_400_000L) return@forEach
                val size = old.length()
                if (old.delete()) total -= size
            }
        }
    }
}
