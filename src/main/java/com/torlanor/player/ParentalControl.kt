/*
 * Stores a per-account parental PIN as a salted PBKDF2-SHA256 hash, together with protection
 * settings, in a private SharedPreferences file per account. A stored hash is what enables the
 * feature, and the setters do nothing before setPin. verify checks a candidate PIN and blocks
 * checking for a minute after five misses in a row. Content is protected either as a whole kind or
 * by folder id.
 */
package com.torlanor.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONObject

object ParentalControl {
    val kinds = listOf("live", "replay", "movie", "series")
    /**
     * Raising this makes existing hashes stop matching, since verify rehashes with the current
     * count.
     */
    private const val ITERATIONS = 150_000
    private const val BLOCK_TIME_MS = 60_000L

    /**
     * Only 4 to 8 ASCII digits pass, so "1234" is valid while "123" and "12a4" are not.
     */
    fun validPin(value: String) = value.length in 4..8 && value.all { it in '0'..'9' }
    private fun prefs(c: Context, account: String) = c.getSharedPreferences("parental_$account", Context.MODE_PRIVATE)

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val chars = pin.toCharArray()
        val spec = PBEKeySpec(chars, salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            chars.fill('\u0000')
        }
    }

    fun enabled(c: Context, a: String) = a.isNotBlank() && prefs(c, a).contains("hash")

    /**
     * Until a selection is saved, every kind counts as protected.
     */
    fun protect(c: Context, a: String, kind: String): Boolean = enabled(c, a) && prefs(c, a).getStringSet("protected", kinds.toSet()).orEmpty().contains(kind)

    fun anyProtected(c: Context, a: String) = enabled(c, a) && (kinds.any { protect(c, a, it) } || kinds.any { folderIds(c, a, it).isNotEmpty() })

    /**
     * Replay uses the live folder list, so a folder toggled under either kind affects both.
     */
    private fun family(kind: String) = if (kind == "replay") "live" else kind

    internal fun folderIds(c: Context, a: String, kind: String): Set<String> =
        prefs(c, a).getStringSet("folders_${family(kind)}", emptySet()).orEmpty().toSet()

    fun folderProtected(c: Context, a: String, kind: String, id: String) =
        enabled(c, a) && id in folderIds(c, a, kind)

    fun toggleFolder(c: Context, a: String, kind: String, id: String) {
        if (!enabled(c, a)) return
        val key = "folders_${family(kind)}"
        val current = folderIds(c, a, kind).toMutableSet()
        if (!current.add(id)) current.remove(id)
        prefs(c, a).edit().putStringSet(key, current).apply()
    }

    // An item without any folder id counts as protected once folder protection is in use.
    fun protectItem(c: Context, a: String, kind: String, item: JSONObject): Boolean =
        protect(c, a, kind) || (enabled(c, a) && (folderIds(c, a, kind)
            .let { it.isNotEmpty() && ContentAccess.ids(item).let { ids -> ids.isEmpty() || ids.any { id -> id in it } } }))

    /**
     * Unlike protect, this ignores whether a PIN is set and defaults to all kinds.
     */
    fun selected(c: Context, a: String): Set<String> =
        prefs(c, a).getStringSet("protected", kinds.toSet()).orEmpty().toSet()

    fun setProtected(c: Context, a: String, chosen: Set<String>) {
        if (!enabled(c, a)) return
        prefs(c, a).edit().putStringSet("protected", chosen.intersect(kinds.toSet())).apply()
    }

    fun setPin(c: Context, a: String, pin: String) {
        require(a.isNotBlank() && validPin(pin))
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        // A new PIN keeps the current kind selection, while a first PIN protects every kind;
        // folder lists are left untouched.
        val current = if (enabled(c, a)) selected(c, a) else kinds.toSet()
        prefs(c, a).edit()
            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
            .putStringSet("protected", current).remove("failures").remove("blocked_until").apply()
    }

    /**
     * Rounds the remaining block time up to whole seconds: 1 ms left gives (1 + 999) / 1000 = 1,
     * and none left gives 0.
     */
    fun blockedSeconds(c: Context, a: String): Long =
        ((prefs(c, a).getLong("blocked_until", 0L) - System.currentTimeMillis()).coerceAtLeast(0L) + 999) / 1000

    fun verify(c: Context, a: String, pin: String): Boolean {
        // A blocked or malformed attempt returns false without counting as a failure.
        if (!enabled(c, a) || blockedSeconds(c, a) > 0 || !validPin(pin)) return false
        val preferences = prefs(c, a)
        // Any exception from decoding or hashing counts as a mismatch.
        val ok = try {
            MessageDigest.isEqual(
                hash(pin, Base64.decode(preferences.getString("salt", "").orEmpty(), Base64.NO_WRAP)),
                Base64.decode(preferences.getString("hash", "").orEmpty(), Base64.NO_WRAP))
        } catch (_: Exception) { false }
        if (ok) {
            preferences.edit().remove("failures").remove("blocked_until").apply()
            return true
        }
        // Failures add up across calls; the fifth resets the counter to 0 and blocks for
        // BLOCK_TIME_MS from now.
        val failures = preferences.getInt("failures", 0) + 1
        val edit = preferences.edit().putInt("failures", failures)
        if (failures >= 5) {
            edit.putInt("failures", 0).putLong("blocked_until", System.currentTimeMillis() + BLOCK_TIME_MS)
        }
        edit.apply()
        return false
    }

    /**
     * Clearing the file removes the hash, so enabled turns false, along with all settings and
     * lockout state.
     */
    fun disable(c: Context, a: String) = prefs(c, a).edit().clear().apply()
}
