/*
 * Holds one channel's program slots with a millisecond timestamp, at, that ProgramGuideCache uses
 * to judge age.
 */
package com.torlanor.player

internal data class ProgramGuide(
    val channelId: String,
    val slots: List<ProgramSlot>,
    val at: Long,
)
