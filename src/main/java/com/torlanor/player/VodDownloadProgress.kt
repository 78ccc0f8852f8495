/*
 * Snapshot of a scan: items received, current matches, title query, French count label.
 */
package com.torlanor.player

import org.json.JSONObject

data class VodDownloadProgress(val received: Int, val items: List<JSONObject>, val query: String) {
    val receivedLabel: String get() = "$received ${if (received == 1) "titre reçu" else "titres reçus"}"
}
