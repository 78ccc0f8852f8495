/*
 * Turns a JSON array of guide events into non-overlapping programs clipped to a time window, then
 * maps times to pixel columns. programs first picks one event per start time, then trims each to
 * the window and to the next start. span converts any start/end pair into a left offset and width.
 */
package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject

object GuideGeometry {
    data class Program(
        val event: JSONObject,
        val start: Long,
        val end: Long,
    )

    fun programs(events: JSONArray?, from: Long, until: Long): List<Program> {
        if (events == null || until <= from) return emptyList()
        val ordered = (0 until events.length())
            .mapNotNull { events.optJSONObject(it) }
            .filter { it.optLong("end") > it.optLong("start") &&
                it.optLong("end") > from &&
                it.optLong("start") < until }
            .sortedWith(
                compareBy<JSONObject> { it.optLong("start") }
                    .thenByDescending { it.optLong("end") }
                    .thenByDescending { !it.optString("title").isBlank() }
                    .thenByDescending { it.optString("synopsis").length },
            )

        val distinct = ArrayList<JSONObject>()
        val starts = HashSet<Long>()
        for (event in ordered) {
            if (starts.add(event.optLong("start"))) distinct += event
        }

        /**
         * Each program is cut at the next start so none overlap. With window 100..200, A 90-150
         * and B 140-220 become A 100-140 and B 140-200.
         */
        return distinct.mapIndexedNotNull { index, event ->
            val start = maxOf(from, event.optLong("start"))
            val end = minOf(
                until,
                event.optLong("end"),
                distinct.getOrNull(index + 1)?.optLong("start") ?: until,
            )
            if (end > start) Program(event, start, end) else null
        }
    }

    /**
     * Window 0..3600 at width 1200 maps 900-1800 to left 300 and width 300. Returns null when the
     * span falls outside the window or rounds to zero pixels.
     */
    fun span(start: Long, end: Long, from: Long, until: Long, width: Int): Pair<Int, Int>? {
        if (until <= from || width <= 0 || end <= start || end <= from || start >= until) return null
        val visibleStart = maxOf(start, from)
        val visibleEnd = minOf(end, until)
        val left = ((visibleStart - from).toDouble() * width / (until - from)).toInt()
        val right = ((visibleEnd - from).toDouble() * width / (until - from)).toInt()
        if (right <= left) return null
        return left to (right - left)
    }
}
