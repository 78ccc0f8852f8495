package com.torlanor.player

/**
 * A track as EnginePlayer lists it; PlayerTrackSelector reads its label through getName().
 */
data class EngineTrack(val id: String, val name: String)
