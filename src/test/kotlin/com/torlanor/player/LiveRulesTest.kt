package com.torlanor.player

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveRulesTest {
    @Test
    fun guideSlotsAndDayBoundsFollowTheClock() {
        assertEquals(listOf(1000L, 1800L, 3600L, 5400L), EpgSchedule.slots(1000))
        assertEquals(1, EpgSchedule.eventIndex(1800, listOf(0L to 1800L, 1800L to 3600L)))
        assertEquals(-1, EpgSchedule.eventIndex(3600, listOf(0L to 1800L, 1800L to 3600L)))
        val (start, end) = ProgramRules.bounds(LocalDate.of(2026, 12, 16))
        assertEquals(86_400L, end - start)
        assertEquals("FR", ProgramRules.country("FR | Généralistes"))
        assertEquals("BE", ProgramRules.country("Belgique HD"))
        assertEquals("", ProgramRules.country("France et Belgique"))
    }

    @Test
    fun reminderKeysAndExpiryDays() {
        assertNotEquals(ReminderRules.key("a", "programme:1:10"), ReminderRules.key("b", "programme:1:10"))
        assertTrue(ReminderRules.key("a", "expiry:5:7").matches(Regex("[a-f0-9]{64}")))
        assertEquals(2, ReminderRules.expiryDays(1_000 + 86_401, 1_000))
        assertEquals(7, ReminderRules.expiryDays(1_000 + 7 * 86_400, 1_000))
        assertNull(ReminderRules.expiryDays(1_000, 1_000))
    }

    /** A packet of the video stream, with a PCR (and a random access point) when asked. */
    private fun packet(pcr: Long?, key: Boolean = false) = ByteArray(188).apply {
        this[0] = 0x47; this[1] = if (pcr != null) 0x41 else 0x01; this[3] = if (pcr != null) 0x30 else 0x10
        if (pcr != null) {
            this[4] = 7; this[5] = (if (key) 0x50 else 0x10).toByte()
            this[6] = (pcr shr 25).toByte(); this[7] = (pcr shr 17).toByte(); this[8] = (pcr shr 9).toByte(); this[9] = (pcr shr 1).toByte(); this[10] = ((pcr and 1) shl 7).toByte()
        }
    }

    @Test
    fun liveStreamIsCutIntoTwoSecondPiecesAtKeyframes() {
        val stream = ByteArrayOutputStream()
        for (tick in 0 until 50) { stream.write(packet(tick * 9_000L, tick % 10 == 0)); stream.write(packet(null)) }
        val pieces = mutableListOf<Long>()
        TsBufferParser.copy(ByteArrayInputStream(stream.toByteArray()), TsHeaders(), { true }, {}) { _, duration -> pieces += duration }
        assertEquals(listOf(2000L, 2000L, 900L), pieces)
        val range = BufferRange(0, 4900, false)
        assertEquals(4650L, range.clamp(10_000))
        assertEquals(2900L, range.livePosition())
    }
}
