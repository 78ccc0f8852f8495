/*
 * Bounded LRU map of JSONObjects by string key, holding at most 32 entries.
 */
package com.torlanor.player

import org.json.JSONObject

class MetadataCache : LinkedHashMap<String, JSONObject>(32, 0.75f, true) {
    /**
     * Runs after each insert; with access order on, the eldest entry is the least recently read or
     * written.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?): Boolean {
        return size > 32
    }
}
