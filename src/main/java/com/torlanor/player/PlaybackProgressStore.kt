/*
 * Persists resume positions under hashed keys and mirrors them into a per-account JSON record used
 * for syncing. save and finish update the local entry and then the sync record, and applySync
 * feeds an incoming record back through them. Whether a position is worth keeping is decided by
 * ResumeRules.eligible.
 */
package com.torlanor.player

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

internal object PlaybackProgressStore {
    private const val PREFS = "torlanor_playback_progress_v2"

    // Hashes account, kind and media id into a hex storage key; null when any part is unusable.
    private fun key(account: String, kind: String, mediaId: String): String? {
        // Only movie and series kinds are accepted; the NUL separators stop different splits of
        // the parts from producing the same text and so the same hash.
        if (account.isBlank() || kind !in setOf("movie", "series") || mediaId.isBlank()) return null
        // Gives a 64-character lowercase hex string from the 32 digest bytes.
        return MessageDigest.getInstance("SHA-256").digest("$account\u0000$kind\u0000$mediaId".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun read(context: Context, account: String, kind: String, mediaId: String): Long {
        val stored = key(account, kind, mediaId) ?: return 0L
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val duration = prefs.getLong("d:$stored", 0L)
        val position = prefs.getLong("p:$stored", 0L)
        // Stored values are checked again on read, so an entry that is not eligible yields 0.
        return if (ResumeRules.eligible(position, duration)) position else 0L
    }

    fun save(context: Context, account: String, kind: String, mediaId: String, position: Long, duration: Long) {
        val stored = key(account, kind, mediaId) ?: return
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (ResumeRules.eligible(position, duration)) edit.putLong("p:$stored", position).putLong("d:$stored", duration)
        else if (duration >= 60000L && position >= 15000L) edit.remove("p:$stored").remove("d:$stored")
        edit.apply()
        // The sync record gets position, length and the current time, or is removed when not
        // eligible.
        updateSync(context, account, "$kind:$mediaId", if (ResumeRules.eligible(position, duration)) JSONObject().put("position", position).put("length", duration).put("at", System.currentTimeMillis()) else null)
    }

    fun finish(context: Context, account: String, kind: String, mediaId: String) {
        val stored = key(account, kind, mediaId) ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("p:$stored").remove("d:$stored").apply()
        updateSync(context, account, "$kind:$mediaId", null)
    }

    private fun syncPrefs(c: Context, a: String) =
        c.getSharedPreferences("sync_progress_" + CatalogCache.hash(a), Context.MODE_PRIVATE)

    fun syncRecords(c: Context, a: String): JSONObject = runCatching {
        // A missing or unparsable record string falls back to an empty object.
        JSONObject(syncPrefs(c, a).getString("records", "{}")!!)
    }.getOrDefault(JSONObject())

    /**
     * Synchronized so concurrent read-modify-write cycles on the records string do not overwrite
     * each other within the process.
     */
    @Synchronized
    private fun updateSync(c: Context, a: String, id: String, value: JSONObject?) {
        val records = syncRecords(c, a); if (value == null) records.remove(id) else records.put(id, value)
        syncPrefs(c, a).edit().putString("records", records.toString()).apply()
    }

    fun applySync(c: Context, a: String, id: String, value: JSONObject?) {
        // The id splits at the first colon, so a media id may contain further colons.
        val kind = id.substringBefore(':')
        val mediaId = id.substringAfter(':')
        if (value == null) finish(c, a, kind, mediaId)
        else {
            save(c, a, kind, mediaId, value.optLong("position"), value.optLong("length"))
            // Overwrites the record that save just wrote, keeping the incoming value and its
            // timestamp.
            updateSync(c, a, id, value)
        }
    }

    fun clear(context: Context) {
        // Empties only the positions file; the per-account sync records are kept.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
