/*
 * Pairs a channel and a country with a program slot; key joins stream_id, slot id and slot start
 * with colons.
 */
package com.torlanor.player

import org.json.JSONObject

data class DailyProgram(val channel: JSONObject, val country: String, val slot: ProgramSlot) {
    val key: String get() = "${channel.optString("stream_id")}:${slot.id}:${slot.start}"
}
