/*
 * Keeps one account's channel list in memory: set replaces it with trimmed rows under a scope, get
 * hands it back only for that scope, and clear drops both.
 */
package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject

/** In-memory channel list for the current account, trimmed to the fields the browse screens use. */
object TvChannelSession {
    private var account = ""
    private var channels: List<JSONObject> = emptyList()

    @Synchronized
    fun set(scope: String, rows: List<JSONObject>) {
        account = scope
        channels = rows.map { row ->
            JSONObject().put("stream_id", row.optString("stream_id"))
                .put("name", row.optString("name"))
                .put("category_ids", JSONArray(ContentAccess.ids(row)))
                .put("stream_icon", row.optString("stream_icon"))
        }
    }

    @Synchronized
    fun get(scope: String): List<JSONObject> =
        if (scope == account) channels.toList() else emptyList()

    @Synchronized
    fun clear() {
        account = ""
        channels = emptyList()
    }
}
