package com.torlanor.player

import org.json.JSONObject

// Orders replay events by their "start" value, newest first.
class ReplayStartComparator : Comparator<JSONObject> {
    /**
     * Arguments are swapped for descending order; a missing "start" reads as 0.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optLong("start"), a.optLong("start"))
}
