/*
 * Cuts an MPEG-TS byte stream into chunks timed by the stream's PCR. copy reads whole 188-byte
 * packets, passes each to TsHeaders, and follows PCRs on the first PID that carries one, summing
 * their advances into a clock that survives wraps and ignores jumps. At a payload start after
 * enough clock time, or just before the size limit, it hands the buffered packets to append with
 * their duration in milliseconds. active is polled and space invoked before every packet read.
 */
package com.torlanor.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.min

object TsBufferParser {
    const val MAX_CHUNK = 16 * 1024 * 1024

    /**
     * Requires the 0x47 sync byte, an adaptation field of at least 7 bytes, and its PCR flag;
     * otherwise it returns null.
     */
    fun pcr(packet: ByteArray): Long? {
        if (packet.size != 188 || packet[0].toInt() and 255 != 71 ||
            packet[3].toInt() and 32 == 0 || packet[4].toInt() and 255 < 7 ||
            packet[5].toInt() and 16 == 0) return null
        // Bytes 6 to 9 supply the upper 32 bits of the base and the top bit of byte 10 its lowest
        // bit; the extension is dropped.
        val base = packet[6].toLong() and 255 shl 25 or (packet[7].toLong() and 255 shl 17) or
            (packet[8].toLong() and 255 shl 9) or (packet[9].toLong() and 255 shl 1) or
            (packet[10].toLong() and 128 ushr 7)
        return base
    }

    /**
     * Needs at least two whole packets and checks the sync byte on each of the first five packets
     * at most.
     */
    fun validate(data: ByteArray): Boolean =
        data.size >= 376 && data.size % 188 == 0 &&
            (0 until min(data.size, 940) step 188)
                .all { data[it].toInt() and 255 == 71 }

    fun copy(
        input: InputStream,
        headers: TsHeaders,
        active: () -> Boolean,
        space: () -> Unit,
        append: (ByteArray, Long) -> Unit
    ) {
        var output = ByteArrayOutputStream()
        var createdAt = System.nanoTime()
        val packet = ByteArray(188)
        // Start of the current chunk on the accumulated clock.
        var firstPcr = 0L
        // PCR ticks (90 kHz) accumulated across wraps, skipping discontinuities.
        var clock = 0L
        var lastPcr = 0L
        // Stays -1 until the first PCR arrives, after which only that PID's PCRs are used.
        var video = -1
        var anchored = false
        while (active()) {
            space()
            var read = 0
            // Loops because a single read may return fewer bytes than asked.
            while (read < packet.size) {
                val count = input.read(packet, read, packet.size - read)
                if (count < 0) break
                read += count
            }
            // End of stream at a packet boundary ends the loop normally; a partial packet falls
            // through to the exception below.
            if (read == 0) break
            if (read != packet.size || packet[0].toInt() and 255 != 71) {
                throw IOException("Format de direct non compatible avec le tampon local.")
            }
            headers.accept(packet)
            val streamId = (packet[1].toInt() and 31 shl 8) or (packet[2].toInt() and 255)
            val marker = pcr(packet)?.takeIf {
                video < 0 || streamId == video
            }
            if (marker != null) {
                if (anchored) {
                    // The 33-bit PCR base wraps around.
                    val delta = (marker - lastPcr + 8_589_934_592L) % 8_589_934_592L
                    // Steps of 1_350_000 ticks (15 s) or more, including backward jumps that wrap
                    // into huge deltas, are treated as discontinuities and don't advance the
                    // clock.
                    if (delta < 1_350_000L) clock += delta
                } else anchored = true
                lastPcr = marker
                video = streamId
            }
            val unitStart = packet[1].toInt() and 64 != 0
            // Reads the random-access indicator bit of the adaptation field.
            val keyframe = packet[3].toInt() and 32 != 0 && packet[4].toInt() and 255 >= 1 &&
                packet[5].toInt() and 64 != 0
            val span = clock - firstPcr
            // Cuts at a payload start after 2 s if the packet is a keyframe, or after 4 s on the
            // PCR PID, but only once two packets are buffered.
            val targetReached =
                unitStart &&
                    ((keyframe && span >= 180_000L) || (streamId == video && span >= 360_000L)) &&
                    output.size() >= 376
            if (targetReached || output.size() + packet.size > MAX_CHUNK) {
                // A cut with no clock advance can't be given a duration, so it fails.
                if (!anchored || clock <= firstPcr) {
                    throw IOException("Horodatage du direct indisponible.")
                }
                // 90 ticks per millisecond.
                append(
                    output.toByteArray(),
                    ((clock - firstPcr) / 90).coerceAtLeast(1)
                )
                output = ByteArrayOutputStream()
                createdAt = System.nanoTime()
                firstPcr = clock
            }
            // The packet that triggered a cut becomes the first packet of the new chunk.
            output.write(packet)
            // Fails after 20 s of wall time with less than 2 s of clock progress in the current
            // chunk.
            if (System.nanoTime() - createdAt > 20_000_000_000L &&
                clock - firstPcr < 180_000L
            ) throw IOException("Horodatage du direct indisponible.")
        }
        // The trailing partial chunk is emitted only if still active, at least two packets long
        // and with a positive duration.
        if (active() &&
            output.size() >= 376 &&
            anchored &&
            clock > firstPcr
        ) {
            append(
                output.toByteArray(),
                ((clock - firstPcr) / 90).coerceAtLeast(1)
            )
        }
    }
}
