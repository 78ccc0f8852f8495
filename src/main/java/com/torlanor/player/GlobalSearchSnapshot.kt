package com.torlanor.player

// État retenu après une recherche globale: résultats, échecs et limites par type.
data class GlobalSearchSnapshot(
    val hits: Map<String, List<GlobalSearchHit>>,
    val failures: Set<String>,
    val limited: Set<String>,
    val replayChecked: Int,
    val replayTotal: Int
) {
    val count: Int
        get() = hits.values.sumOf { it.size }

    /**
     * More replay is available only when fewer items were checked than exist and replay was not
     * capped.
     */
    val moreReplay: Boolean
        get() = replayChecked < replayTotal && "replay" !in limited
}
