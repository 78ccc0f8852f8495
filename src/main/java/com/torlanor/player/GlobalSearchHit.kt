package com.torlanor.player

import org.json.JSONObject

// Un résultat de la recherche globale; l'événement associé est facultatif.
data class GlobalSearchHit(
    val kind: String,
    val item: JSONObject,
    val event: JSONObject? = null
)
