/*
 * Groups stream variants of one channel; key sorts their stream_id values, so variant order never
 * changes it.
 */
package com.torlanor.player

import org.json.JSONObject

internal data class ProgramChannel(
    val country: String,
    val name: String,
    val variants: List<JSONObject>,
) {
    val key: String
        get() = "$country:$name:${variants.map { it.optString("stream_id") }.sorted().joinToString(",")}"
}
