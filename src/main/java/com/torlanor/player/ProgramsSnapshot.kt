/*
 * Carries one immutable state of program loading; its defaults describe an empty result with
 * loading still true.
 */
package com.torlanor.player

import org.json.JSONObject

data class ProgramsSnapshot(
    val programs: List<DailyProgram> = emptyList(),
    val done: Int = 0,
    val total: Int = 0,
    val unavailable: Int = 0,
    val stale: Int = 0,
    val covered: Int = 0,
    val loading: Boolean = true,
    val error: String = "",
    val groups: List<JSONObject> = emptyList(),
)
