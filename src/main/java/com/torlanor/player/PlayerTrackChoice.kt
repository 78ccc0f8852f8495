package com.torlanor.player

/**
 * An audio or subtitle track offered to the user; id "-1" means subtitles off.
 */
data class PlayerTrackChoice(val id: String, val title: String)
