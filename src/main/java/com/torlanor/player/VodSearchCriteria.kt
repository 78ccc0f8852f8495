/*
 * Search filter values where every field defaults to empty and the result limit defaults to 1001.
 */
package com.torlanor.player

internal data class VodSearchCriteria(
    val title: String = "",
    val actor: String = "",
    val year: String = "",
    val actorIds: Set<String> = emptySet(),
    val yearIds: Set<String> = emptySet(),
    val credits: List<VodSearchCredit> = emptyList(),
    val limit: Int = 1001,
    val actorStamps: Map<String, String> = emptyMap(),
    val yearStamps: Map<String, String> = emptyMap()
)
