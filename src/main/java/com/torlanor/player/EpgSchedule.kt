/*
 * Computes guide column times in seconds and finds the event covering a time.
 */
package com.torlanor.player

object EpgSchedule {
    fun slots(now: Long, number: Int = 4): List<Long> {
        val current = now.coerceAtLeast(0)
        // Next half-hour boundary: 1000 gives 1800, and 1800 gives 3600.
        val next = ((current / 1_800) + 1) * 1_800
        return listOf(current) + List((number.coerceIn(1, 12) - 1)) { next + it * 1_800 }
    }

    fun eventIndex(at: Long, events: List<Pair<Long, Long>>) =
        events.indexOfFirst { it.first <= at && it.second > at }
}
