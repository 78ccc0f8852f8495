/*
 * Describes a buffered span whose positions clamp and livePosition keep inside it, even when it is
 * empty.
 */
package com.torlanor.player

data class BufferRange(val start: Long, val end: Long, val ended: Boolean) {
    val length get() = (end - start).coerceAtLeast(0)
    fun clamp(value: Long): Long {
        // For example, on 0..1000 clamp turns 5000 into 750.
        val last = maxOf(start, end - 250)
        return value.coerceIn(start, last)
    }
    fun livePosition(): Long {
        return maxOf(start, end - 2000)
    }
}
