/*
 * Limits the app to the sections of one fixed edition. kinds is derived once from id, and
 * defaultKind and description follow from it. check infers a request's section from its body or
 * path, then require rejects anything outside kinds with a 403 BackendError.
 */
package com.torlanor.player

import org.json.JSONObject

/** Édition de l'application : fixe les rubriques accessibles (TV, replay, films, séries). */
object AppEdition {
    val id: String = "cinema"
    val name: String = "TORLANOR CINÉMA"
    /**
     * With id "cinema", kinds is [movie, series], so defaultKind is movie.
     */
    val kinds: List<String> = when (id) {
        "tv" -> listOf("live", "replay")
        "cinema" -> listOf("movie", "series")
        else -> listOf("live", "replay", "movie", "series")
    }
    val defaultKind: String
        get() = kinds.first()
    val description: String
        get() = when (id) {
            "tv" -> "Chaînes TV · Replay"
            "cinema" -> "Films · Séries"
            else -> "TV en direct · Replay · Films · Séries"
        }

    fun allows(kind: String): Boolean = kinds.contains(kind)
    fun require(kind: String) {
        if (!allows(kind)) throw BackendError(403, "Cette rubrique ne fait pas partie de $name.")
    }

    /** Déduit la rubrique d'une requête (champ "kind", action ou chemin) et refuse celles hors édition. */
    fun check(path: String, body: JSONObject) {
        // An explicit valid kind wins over action and path. For example, action get_live_streams
        // with no kind gives live, which throws under the cinema edition.
        val kind = body.optString("kind").takeIf { it in setOf("live", "replay", "movie", "series") } ?: when {
            body.optString("action").startsWith("get_live_") -> "live"
            body.optString("action").startsWith("get_vod_") -> "movie"
            body.optString("action").startsWith("get_series") || path in setOf("/api/episodes") -> "series"
            path in setOf("/api/epg", "/api/replay") -> "replay"
            else -> null
        }
        // Requests whose section cannot be inferred pass unchecked.
        kind?.let { require(it) }
    }
}
