/*
 * Holds a parsed HLS playlist's parts, variants and end state.
 */
package com.torlanor.player

data class HlsIndex(
    val parts: List<HlsPart>,
    val variants: List<Pair<Long, String>>,
    val ended: Boolean,
    val target: Int,
)
