/*
 * Orders strings by their integer value, and non-numeric strings sort after every number;
 * JSONObject episodes are ordered by their episode_num the same way.
 */
package com.torlanor.player

import org.json.JSONObject

class EpisodeNumberComparator<T> : Comparator<T> {
    /**
     * Text that fails toIntOrNull counts as Int.MAX_VALUE, so "3" sorts before "E1" and "E1" ties
     * with "E2".
     */
    override fun compare(a: T, b: T): Int {
        if (a is JSONObject && b is JSONObject) {
            // Missing or non-numeric episode_num sorts last and ties with other such entries.
            val an = a.optInt("episode_num", Int.MAX_VALUE)
            val bn = b.optInt("episode_num", Int.MAX_VALUE)
            return an.compareTo(bn)
        }
        return compareValues(
            ((a as String).toIntOrNull() ?: Int.MAX_VALUE),
            ((b as String).toIntOrNull() ?: Int.MAX_VALUE)
        )
    }
}
