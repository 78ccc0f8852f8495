/*
 * Maps raw native clock readings to positions counted on from the value given to reset, while
 * holding steady across backward jumps and negative readings.
 */
package com.torlanor.player

class BufferedClock {
    private var base = 0L
    private var origin: Long? = null
    private var previous = 0L
    private var reported = 0L

    fun reset(position: Long) {
        base = position
        origin = null
        previous = 0L
        reported = position
    }

    fun position(nativeTime: Long): Long {
        if (nativeTime < 0) return reported
        if (origin == null) origin = nativeTime
        // The native clock jumped backwards: continue from the last reported position.
        if (nativeTime + 5000L < previous) {
            base = reported
            origin = nativeTime
        }
        previous = nativeTime
        reported = base + (nativeTime - (origin ?: nativeTime)).coerceAtLeast(0L)
        return reported
    }
}
