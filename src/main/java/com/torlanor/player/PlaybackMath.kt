/*
 * Converts between playback positions, a 0 to 10000 progress scale and clock text, treating any
 * non-positive duration as zero.
 */
package com.torlanor.player

import java.util.Locale

internal object PlaybackMath {
    fun jump(position: Long, duration: Long, offset: Long): Long =
        if (duration <= 0L) 0L else (position.toDouble() + offset).coerceIn(0.0, duration.toDouble()).toLong()

    /**
     * Position 30000 of duration 120000 gives 2500.
     */
    fun progress(position: Long, duration: Long): Int =
        if (duration <= 0L) 0 else ((position.toDouble() / duration) * 10000).toInt().coerceIn(0, 10000)

    fun position(progress: Int, duration: Long): Long =
        if (duration <= 0L) 0L else ((duration.toDouble() * progress.coerceIn(0, 10000) / 10000).toLong()).coerceIn(0L, duration)

    /**
     * 3725000 ms gives 1:02:05, while 65000 ms gives 01:05 with no hour field.
     */
    fun time(milliseconds: Long): String {
        val seconds = milliseconds.coerceAtLeast(0L) / 1000L
        val hours = seconds / 3600
        val minutes = seconds / 60 % 60
        val rest = seconds % 60
        return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest) else String.format(Locale.ROOT, "%02d:%02d", minutes, rest)
    }
}
