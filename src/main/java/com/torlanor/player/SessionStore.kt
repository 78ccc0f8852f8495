package com.torlanor.player

import android.content.Context
import org.json.JSONObject

object SessionStore {
    fun book(context: Context) = AccountBook(SessionVault(context))

    fun applyRemoval(context: Context, command: JSONObject): AccountRemoval = book(context).applyRemoval(command)
}
