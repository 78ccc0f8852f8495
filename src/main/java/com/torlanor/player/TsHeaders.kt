/*
 * Rebuilds PSI sections for PID 0 and for the PMT PID named in the first completed PAT, keeping
 * the raw packets of the latest complete section of each. bytes returns those PAT packets followed
 * by the PMT packets, ready to place ahead of stream data. accept must see every packet in order,
 * because a section only starts at a packet with the unit-start flag. Both methods are
 * synchronized, so they can be called from different threads.
 */
package com.torlanor.player

import java.io.ByteArrayOutputStream

class TsHeaders {
    /**
     * Copies of the raw packets belonging to the section under construction, keyed by PID;
     * sections holds the matching payload bytes.
     */
    private val pending = mutableMapOf<Int, MutableList<ByteArray>>()
    private val sections = mutableMapOf<Int, ByteArrayOutputStream>()
    private var pat = emptyList<ByteArray>()
    private var pmt = emptyList<ByteArray>()
    /**
     * Stays -1 until a PAT is parsed, so only PID 0 passes the filter before then.
     */
    private var pmtPid = -1
    @Synchronized
    fun accept(packet: ByteArray) {
        if (packet.size != 188 || packet[0].toInt() and 255 != 71) return
        val pid = (packet[1].toInt() and 31 shl 8) or (packet[2].toInt() and 255)
        if (pid != 0 && pid != pmtPid) return
        val start = packet[1].toInt() and 64 != 0
        // Control value 1 means payload only and 3 means adaptation field then payload; values 0
        // and 2 carry no payload.
        var offset = when (packet[3].toInt() and 48 ushr 4) {
            1 -> 4
            3 -> 5 + (packet[4].toInt() and 255)
            else -> return
        }
        if (offset >= 188) return
        if (start) {
            // Skips the pointer field on a section start.
            offset += 1 + (packet[offset].toInt() and 255)
            if (offset >= 188) return
            pending[pid] = mutableListOf()
            sections[pid] = ByteArrayOutputStream()
        }
        // Continuation packets that arrive with no section started are ignored.
        val output = sections[pid] ?: return
        val packets = pending[pid] ?: return
        // A section spanning more than 16 packets is abandoned.
        if (packets.size >= 16) {
            sections.remove(pid)
            pending.remove(pid)
            return
        }
        packets.add(packet.copyOf())
        output.write(packet, offset, 188 - offset)
        val section = output.toByteArray()
        if (section.size < 3) return
        // The 12-bit section_length counts the bytes after byte 2, so the total adds 3; a section
        // longer than 1024 bytes never completes and is dropped at the packet limit.
        val length = ((section[1].toInt() and 15) shl 8) or (section[2].toInt() and 255)
        val total = length + 3
        if (total > 1024 || section.size < total) return
        if (pid == 0) {
            pat = packets.toList()
            // Take the PMT PID of the first non-zero program, stopping before the CRC.
            var index = 8
            // Example: with section_length 13, only the entry at index 8 is read, since 12 ≤ 12.
            while (index + 4 <= length - 1) {
                val program = ((section[index].toInt() and 255) shl 8) or
                    (section[index + 1].toInt() and 255)
                if (program != 0) {
                    pmtPid =
                        ((section[index + 2].toInt() and 31) shl 8) or
                            (section[index + 3].toInt() and 255)
                    break
                }
                index += 4
            }
        } else {
            pmt = packets.toList()
        }
        sections.remove(pid)
        pending.remove(pid)
    }
    @Synchronized
    fun bytes(): ByteArray = ByteArrayOutputStream().apply {
        (pat + pmt).forEach { write(it) }
    }.toByteArray()
}
