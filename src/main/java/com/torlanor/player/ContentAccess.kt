/*
 * Decides whether a catalog item may be opened, and puts protected items behind a parental code
 * prompt. Category identifiers are gathered from both the single field and the array field. run
 * first checks the edition, then blocked, and shows unlock only when the item is protected and the
 * current account's session is not allowed. unlock checks the lockout, then verifies the code and
 * unlocks the session before it runs the action.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject

object ContentAccess {
    /**
     * Merges category_id with every entry of category_ids, skips blank values and the literal
     * string "null", then drops duplicates; for example, category_id "7" with category_ids
     * ["7","9"] gives ["7","9"].
     */
    fun ids(item: JSONObject): List<String> = buildList {
        fun addId(value: String?) { if (!value.isNullOrBlank() && value != "null") add(value) }
        addId(item.optString("category_id"))
        item.optJSONArray("category_ids")?.let { array -> for (index in 0 until array.length()) addId(array.optString(index)) }
    }.distinct()

    /**
     * put changes the item itself and returns it, so the caller's object gains the folder in
     * category_ids while category_id stays as it was.
     */
    fun withFolder(item: JSONObject, folder: String): JSONObject {
        val folders = (ids(item) + folder).filter { it.isNotBlank() }.distinct()
        return item.put("category_ids", JSONArray(folders))
    }

    /**
     * An edition that does not allow the kind counts as blocked without any parental check.
     */
    fun blocked(context: Context, kind: String, item: JSONObject): Boolean {
        if (!AppEdition.allows(kind)) return true
        val account = ParentalSession.currentAccount()
        return ParentalControl.protectItem(context, account, kind, item) && !ParentalSession.allowed(account)
    }

    fun run(activity: Activity, kind: String, item: JSONObject, action: () -> Unit) {
        if (!AppEdition.allows(kind)) return
        // Unprotected items, or items in an already allowed session, run the action at once
        // without a prompt.
        if (!blocked(activity, kind, item)) { action(); return }
        unlock(activity, "Dossier protégé", action)
    }

    /** The parental code prompt: the action runs once the code is given, within the lockout. */
    fun unlock(activity: Activity, title: String, action: () -> Unit) {
        val account = ParentalSession.currentAccount()
        val input = EditText(activity).apply { hint = "Code parental"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; filters = arrayOf(InputFilter.LengthFilter(8)) }
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(input).setNegativeButton("Annuler", null).setPositiveButton("Déverrouiller", null).create()
        // The positive button's listener is replaced after the dialog is shown, so a wrong code
        // leaves the dialog open instead of dismissing it.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The lockout check comes before verify, so no code is checked while the wait is above
            // zero.
            val wait = ParentalControl.blockedSeconds(activity, account); if (wait > 0) { input.error = "Réessayez dans $wait secondes."; return@setOnClickListener }
            if (ParentalControl.verify(activity, account, input.text.toString())) { ParentalSession.unlock(account); dialog.dismiss(); action() } else { input.text.clear(); input.error = "Code incorrect." }
        } }
        dialog.show()
    }
}
