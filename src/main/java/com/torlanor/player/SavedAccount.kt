package com.torlanor.player

import org.json.JSONObject

/**
 * One saved account as AccountBook lists it; subscription has ProviderAccount.summary's shape.
 */
data class SavedAccount(
    val id: String,
    val label: String,
    val username: String,
    val serverName: String,
    val active: Boolean,
    val subscription: JSONObject,
)
