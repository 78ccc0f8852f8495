package com.torlanor.player

import org.json.JSONObject

class EpisodeNumberComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // Missing or non-numeric episode_num sorts last and ties with other such entries.
        val an = a.optInt("episode_num", Int.MAX_VALUE)
        val bn = b.optInt("episode_num", Int.MAX_VALUE)
        return an.compareTo(bn)
    }
}
