/*
 * Pure helpers, working in epoch seconds, that decide whether a notice applies and format its date
 * and day count.
 */
package com.torlanor.player

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object SubscriptionNoticeRules {
    const val WINDOW_SECONDS = 14 * 24 * 60 * 60L

    /**
     * Returns expires_at only when expiry_state is "dated", stale is false, and the expiry is
     * after now but at most 14 days away; for now=0, 1_209_600 passes and 1_209_601 gives null.
     */
    fun expiry(data: JSONObject, now: Long = System.currentTimeMillis() / 1000): Long? {
        return data.takeIf {
            it.optString("expiry_state") == "dated" && !it.optBoolean("stale")
        }?.optLong("expires_at")?.takeIf { expiry -> expiry > now && expiry - now <= WINDOW_SECONDS }
    }

    fun message(expiry: Long, timezone: String = "UTC"): String {
        // A zone ID that fails to parse falls back to the device's zone.
        val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.systemDefault())
        val date = DateTimeFormatter.ofPattern("dd/MM/yyyy")
            .withZone(zone)
            .format(Instant.ofEpochSecond(expiry))
        return "Votre abonnement expire le $date. Contactez Vistaplay pour renouveler votre abonnement."
    }

    /**
     * Ceiling division by a day, floored at 1: 86_401 seconds gives 2.
     */
    fun daysRemaining(expiry: Long, now: Long): Long = ((expiry - now + 86_399L) / 86_400L).coerceAtLeast(1)
}
