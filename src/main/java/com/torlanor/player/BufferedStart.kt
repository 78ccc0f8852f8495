/*
 * Pairs a url string with a position value.
 */
package com.torlanor.player

data class BufferedStart(val url: String, val position: Long)
