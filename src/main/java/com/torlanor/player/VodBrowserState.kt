/*
 * Mutable view-state holder in which only query is @Volatile, so its writes show across threads.
 */
package com.torlanor.player

import org.json.JSONObject

data class VodBrowserState(
    var folder: String = "all",
    @Volatile var query: String = "",
    var order: Int = 0,
    var selected: String = "",
    var first: Int = 0,
    var top: Int = 0,
    var menu: Int = 0,
    var series: JSONObject? = null,
)
