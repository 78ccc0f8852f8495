/*
 * Keeps per-account support state in a private preferences file named from a hash of the account:
 * a persisted client key, plus the last message id read for each ticket. unread compares a
 * ticket's latest message id with that stored mark to flag new admin replies.
 */
package com.torlanor.player

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

object SupportInbox {
    private fun prefs(c: Context, account: String) =
        c.getSharedPreferences("support_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)

    @Synchronized
    fun key(c: Context, account: String): String {
        require(account.isNotBlank())
        val preferences = prefs(c, account)
        return preferences.getString("key", null)
            ?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
            ?: ByteArray(32).also(SecureRandom()::nextBytes)
                .joinToString("") { "%02x".format(it) }
                .also {
                    if (!preferences.edit().putString("key", it).commit()) {
                        throw IOException(
                            "Impossible d’enregistrer la boîte Assistance sur cet appareil."
                        )
                    }
                }
    }

    /**
     * A random UUID with its dashes removed, giving 32 hex characters.
     */
    fun nonce() = UUID.randomUUID().toString().replace("-", "")

    /**
     * Stores the ticket's last_message_id as read; a ticket with no id is stored under read_0.
     */
    fun markRead(c: Context, account: String, ticket: JSONObject) {
        prefs(c, account).edit()
            .putLong("read_${ticket.optLong("id")}", ticket.optLong("last_message_id"))
            .apply()
    }

    /**
     * True only when an admin sent the latest message and its id is above the stored mark, which
     * defaults to 0 for tickets never marked.
     */
    fun unread(c: Context, account: String, ticket: JSONObject): Boolean =
        ticket.optString("last_sender") == "admin" &&
            ticket.optLong("last_message_id") > prefs(c, account).getLong(
                "read_${ticket.optLong("id")}",
                0
            )
}
