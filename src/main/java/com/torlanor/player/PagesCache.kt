/*
 * Bounded LRU map from an Int key to item lists, keeping at most four entries.
 */
package com.torlanor.player

import org.json.JSONObject

class PagesCache : LinkedHashMap<Int, List<JSONObject>>(4, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, List<JSONObject>>?): Boolean {
        return size > 4
    }
}
