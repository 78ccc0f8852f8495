/*
 * One HLS media part with sequence, URL, duration and key details.
 */
package com.torlanor.player

data class HlsPart(
    val sequence: Long,
    val url: String,
    val duration: Long,
    val key: String?,
    val iv: String?,
)
