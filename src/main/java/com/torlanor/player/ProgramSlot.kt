/*
 * Holds one scheduled program slot and turns it into a JSON object with the same five keys.
 */
package com.torlanor.player

import org.json.JSONObject

data class ProgramSlot(
    val id: String,
    val title: String,
    val start: Long,
    val end: Long,
    val sport: String = "",
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("start", start).put("end", end)
        .put("sport", sport)
}
