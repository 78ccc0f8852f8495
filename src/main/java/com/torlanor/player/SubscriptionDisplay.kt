/*
 * Turns subscription JSON into a French status line: no end date, end date unknown, a future end
 * date, or an expiry date already passed, with " · à confirmer" added when `stale` is set.
 */
package com.torlanor.player

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object SubscriptionDisplay {
    fun text(data: JSONObject, now: Long = System.currentTimeMillis()): String {
        val stale = if (data.optBoolean("stale")) " · à confirmer" else ""
        if (data.optString("expiry_state") == "unlimited") return "Abonnement sans date de fin$stale"
        val expiresAt = data.optLong("expires_at", 0L)
        // Anything other than a "dated" state with a positive `expires_at` no higher than the
        // fixed bound is reported as not communicated.
        if (data.optString("expiry_state") != "dated" || expiresAt <= 0L || expiresAt > 4_102_444_800L) {
            return "Fin d’abonnement : non communiquée"
        }
        // A missing timezone means "UTC"; an id that `ZoneId.of` rejects falls back to the device
        // zone.
        val zone = try {
            TimeZone.getTimeZone(ZoneId.of(data.optString("timezone", "UTC")))
        } catch (e: Exception) {
            TimeZone.getDefault()
        }
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).apply { timeZone = zone }
        val expiry = formatter.format(Date(expiresAt * 1_000))
        // `expires_at` is in seconds and `now` in milliseconds, so the value is multiplied by
        // 1000; an expiry equal to `now` already counts as expired.
        val prefix = if (expiresAt * 1_000 <= now) "Abonnement expiré le " else "Fin d’abonnement : "
        return "$prefix$expiry$stale"
    }
}
