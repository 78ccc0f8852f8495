/*
 * Flattens a JSON object of season arrays into one ordered episode list, then serializes a slice
 * of it, starting at a chosen episode, as a JSON queue string. get reads one entry of such a queue
 * back by position.
 */
package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject

object EpisodeSequence {
    fun flatten(seasons: JSONObject): List<JSONObject> {
        // Numeric season keys are ordered by number, so "10" comes after "2";
        // non-numeric keys go last.
        val seasonKeys = seasons.keys().asSequence().toList()
            .sortedWith(compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it })
        // Episodes without an id are dropped, and a missing episode_num sorts last within its
        // season.
        return seasonKeys.flatMap { key ->
            val season = seasons.optJSONArray(key) ?: JSONArray()
            (0 until season.length())
                .mapNotNull { season.optJSONObject(it) }
                .filter { it.optString("id").isNotBlank() }
                .sortedBy { it.optInt("episode_num", Int.MAX_VALUE) }
        }
    }

    fun from(episodes: List<JSONObject>, startingAt: Int): String {
        // An out-of-range start yields an empty array string.
        if (startingAt !in episodes.indices) return JSONArray().toString()
        // At most 150 episodes are queued.
        val queue = JSONArray()
        // With 200 episodes, a start of 100 queues items 100 to 199, and a start of 10 queues
        // items 10 to 159.
        episodes.subList(startingAt, minOf(episodes.size, startingAt + 150)).forEachIndexed { offset, episode ->
            queue.put(
                JSONObject()
                    .put("id", episode.optString("id"))
                    .put("title", episode.optString("title", "Épisode ${startingAt + offset + 1}"))
                    .put("extension", episode.optString("container_extension", "mp4"))
            )
        }
        return queue.toString()
    }

    /**
     * Returns null for an out-of-range index or a non-object entry.
     */
    fun get(queue: JSONArray, index: Int): JSONObject? =
        if (index in 0 until queue.length()) queue.optJSONObject(index) else null
}
