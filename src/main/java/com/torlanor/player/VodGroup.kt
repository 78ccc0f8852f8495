/*
 * Group id and label, optionally carrying its source JSON.
 */
package com.torlanor.player

import org.json.JSONObject

data class VodGroup(val id: String, val label: String, val source: JSONObject? = null)
