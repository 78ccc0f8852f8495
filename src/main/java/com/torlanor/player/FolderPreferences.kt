/*
 * Keeps a saved folder order and a set of hidden folder ids for each account and kind, in a
 * private SharedPreferences file named "folders_" plus the account, under the keys "order_" and
 * "hidden_" plus the kind. sorted reads both. It lets FolderOrderRules combine the current
 * category ids with the saved order, drops hidden ids unless showHidden is set, and maps the ids
 * back to the caller's folder objects. move builds its input from sorted and stores the result of
 * FolderOrderRules.moved as a JSON array. reset clears both keys for one kind.
 */
package com.torlanor.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Ordre et masquage des dossiers, par compte et par type. Seuls des identifiants de catégorie
// sont stockés.
object FolderPreferences {

    private fun prefs(context: Context, account: String): SharedPreferences {
        return context.getSharedPreferences("folders_" + account, Context.MODE_PRIVATE)
    }

    private fun id(folder: JSONObject) = folder.optString("category_id")

    private fun savedOrder(context: Context, account: String, kind: String): List<String> {
        // A missing key reads as "[]" and unparsable JSON becomes an empty list, so a damaged
        // saved order never throws here.
        val saved = prefs(context, account).getString("order_" + kind, "[]") ?: "[]"
        return try {
            val array = JSONArray(saved)
            (0 until array.length()).map { array.optString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun sorted(
        context: Context,
        account: String,
        kind: String,
        folders: List<JSONObject>,
        showHidden: Boolean = false
    ): List<JSONObject> {
        val savedOrder = savedOrder(context, account, kind)
        val hidden = prefs(context, account).getStringSet("hidden_" + kind, emptySet()) ?: emptySet()
        // When two folders share a category id, only the last one is kept.
        val byId = folders.associateBy { id(it) }
        val ids = FolderOrderRules.orderedIds(folders.map { id(it) }, savedOrder)
        return ids
            .filter { showHidden || !hidden.contains(it) }
            .mapNotNull { byId[it] }
    }

    fun isHidden(context: Context, account: String, kind: String, id: String): Boolean {
        val hidden = prefs(context, account).getStringSet("hidden_" + kind, emptySet()) ?: emptySet()
        return hidden.contains(id)
    }

    fun anyHidden(context: Context, account: String, kind: String): Boolean {
        val hidden = prefs(context, account).getStringSet("hidden_" + kind, emptySet()) ?: emptySet()
        return hidden.isNotEmpty()
    }

    fun toggleHidden(context: Context, account: String, kind: String, id: String) {
        val preferences = prefs(context, account)
        // The set is copied first because Android forbids changing the set returned by
        // getStringSet in place.
        val hidden = (preferences.getStringSet("hidden_" + kind, emptySet()) ?: emptySet()).toMutableSet()
        // add returns false when the id is already present, so each call flips hidden to shown or
        // shown to hidden.
        if (!hidden.add(id)) hidden.remove(id)
        preferences.edit().putStringSet("hidden_" + kind, hidden).apply()
    }

    fun move(context: Context, account: String, kind: String, folders: List<JSONObject>, id: String, step: Int) {
        // Hidden folders are included so that they keep their place in the saved order after a
        // move.
        val ordered: List<String> = sorted(context, account, kind, folders, showHidden = true).map { id(it) }
        val moved = FolderOrderRules.moved(ordered, id, step)
        prefs(context, account).edit().putString("order_" + kind, JSONArray(moved).toString()).apply()
    }

    fun reset(context: Context, account: String, kind: String) {
        prefs(context, account).edit().remove("order_" + kind).remove("hidden_" + kind).apply()
    }
}
