/*
 * Carries a player event code plus a buffering percentage that defaults to 100.
 */
package com.torlanor.player

data class EngineEvent(val type: Int, val buffering: Float = 100f)
