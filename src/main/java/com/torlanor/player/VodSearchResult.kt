/*
 * Groups JSON result rows with integer counters, three flags and two strings; the index counters
 * default to zero and indexPaused to an empty string.
 */
package com.torlanor.player

import org.json.JSONObject

data class VodSearchResult(
    val items: List<JSONObject>,
    val checked: Int,
    val unknown: Int,
    val failures: Int,
    val capped: Boolean,
    val partial: Boolean,
    val canComplete: Boolean,
    val discovery: String,
    val indexed: Int = 0,
    val indexTotal: Int = 0,
    val serverMissing: Int = 0,
    val indexPaused: String = ""
)
