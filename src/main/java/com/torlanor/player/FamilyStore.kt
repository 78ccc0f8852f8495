/*
 * Keeps each account's family profiles as one JSON document in private SharedPreferences, named
 * from a hash of the account string. data() loads that document and fills in a default active id
 * and a default "Principal" member; save() commits it synchronously. scope() records the account
 * in root and maps it through account() to a per-profile key. active, label and the default
 * arguments of data and save read root, which only scope sets. choose() drives the dialogs that
 * list, create and switch profiles, checking optional salted PIN hashes and pausing attempts after
 * repeated failures.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object FamilyStore {
    /**
     * Id of the default profile. account() returns the account string unchanged for it.
     */
    const val MAIN = "00000000000000000000000000000000"
    @Volatile var root = ""
    /**
     * Failure count and block time live only in memory and are shared by all accounts and
     * profiles.
     */
    private var failures = 0
    private var blockedUntil = 0L
    private fun prefs(c: Context, a: String) = c.getSharedPreferences("family_" + CatalogCache.hash(a), Context.MODE_PRIVATE)

    @Synchronized
    fun data(c: Context, a: String = root): JSONObject {
        // Missing or unparsable stored JSON falls back to an empty object, which the defaults
        // below then complete.
        val stored = runCatching { JSONObject(prefs(c, a).getString("data", "{}")!!) }.getOrDefault(JSONObject())
        // These defaults are only in the returned object; nothing is written until save is called.
        if (!stored.has("active")) stored.put("active", MAIN)
        if (!stored.has("members")) stored.put("members", JSONObject().put(MAIN, JSONObject().put("id", MAIN).put("name", "Principal")))
        return stored
    }

    @Synchronized
    fun save(c: Context, family: JSONObject, a: String = root) {
        // commit() reports failure as false, which becomes an exception so callers never assume a
        // lost write succeeded.
        if (!prefs(c, a).edit().putString("data",
                family.toString()).commit()) throw IllegalStateException("Sauvegarde des profils impossible.")
    }

    /**
     * Other profiles get a hashed key built from the account, a NUL separator and the profile id,
     * so each profile has its own key distinct from the main one.
     */
    fun account(a: String, id: String): String = if (id == MAIN) a else CatalogCache.hash("$a\u0000family:$id")
    fun scope(c: Context, a: String): String {
        // A blank account is returned as is and does not replace root.
        if (a.isBlank()) return a
        root = a
        // With no stored data the active id defaults to MAIN, so scope returns a itself.
        return account(a, data(c, a).optString("active", MAIN))
    }
    fun active(c: Context): String = data(c).optString("active", MAIN)
    fun label(c: Context): String = data(c).getJSONObject("members").optJSONObject(active(c))?.optString("name", "Principal") ?: "Principal"

    @Throws(JSONException::class)
    fun create(c: Context, name: String, pin: String = "") {
        val family = data(c); val members = family.getJSONObject("members")
        // The limit counts the "Principal" member, leaving room for 7 created profiles. The length
        // is measured before trimming.
        if (name.isBlank() || name.length > 40 || members.length() >= 8) throw IllegalArgumentException("Nom invalide ou limite de 8 profils atteinte.")
        val id = UUID.randomUUID().toString().replace("-", "")
        val profile = JSONObject().put("id", id).put("name", name.trim())
        if (pin.isNotBlank()) {
            // A PIN is checked only when not blank; "12a4" or "123" are rejected.
            if (!pin.matches(Regex("[0-9]{4,8}"))) throw IllegalArgumentException("Code PIN : 4 à 8 chiffres.")
            // Each profile gets its own random salt, so equal PINs give different stored hashes.
            val salt = UUID.randomUUID().toString().replace("-", "")
            profile.put("pin_salt", salt).put("pin_hash", CatalogCache.hash(salt + "\u0000" + pin))
        }
        members.put(id, profile); save(c, family)
    }

    fun choose(a: Activity, changed: () -> Unit) {
        val family = data(a); val members = family.getJSONObject("members")
        // ids keeps the same order as labels, and the extra last label is the create entry,
        // selected when idx equals ids.size.
        val ids = members.keys().asSequence().mapNotNull { members.optJSONObject(it) }.toList()
        val labels = ids.map { "${it.optString("name")}${if (it.optString("id") == family.optString("active")) " · Actuel" else ""}${if (it.optString("pin_hash").isNotEmpty()) " · PIN" else ""}" } + "+ Créer un profil"
        AlertDialog.Builder(a).setTitle("Profils familiaux")
            .setItems(labels.toTypedArray<CharSequence>()) { _, idx ->
                if (idx == ids.size) {
                    val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 16, 24, 16) }
                    val nameField = GoldUi.field(a, "Prénom ou nom du profil")
                    val pinField = GoldUi.field(a, "PIN facultatif (4 à 8 chiffres)", true)
                    box.addView(nameField); box.addView(pinField)
                    AlertDialog.Builder(a).setTitle("Nouveau profil").setView(box)
                        .setPositiveButton("Créer") { _, _ -> runCatching { create(a, nameField.text.toString(), pinField.text.toString()) }.onSuccess { choose(a, changed) }.onFailure { Toast.makeText(a, it.message, Toast.LENGTH_LONG).show() } }
                        .setNegativeButton("Annuler", null).show(); return@setItems
                }
                val target = ids[idx]
                // Bloque une minute après 5 codes PIN erronés.
                fun switch(pin: String) = runCatching {
                    if (System.currentTimeMillis() < blockedUntil) throw IllegalArgumentException("Patientez une minute avant de réessayer.")
                    // Profiles without a stored hash accept any input.
                    if (target.optString("pin_hash").isNotEmpty() && CatalogCache.hash(target.optString("pin_salt") + "\u0000" + pin) != target.optString("pin_hash")) {
                        // failures is not reset when the block starts. After five wrong PINs and
                        // the one-minute wait, a sixth wrong PIN makes failures 6 and blocks again
                        // at once.
                        failures += 1; if (failures >= 5) blockedUntil = System.currentTimeMillis() + 60_000
                        throw IllegalArgumentException("Code PIN incorrect.")
                    }
                    // Data is reloaded instead of reusing family, so changes made while the dialog was
                    // open are kept.
                    failures = 0; val updated = data(a); updated.put("active", target.getString("id")); save(a, updated); ParentalSession.clear(); changed()
                }.onFailure { Toast.makeText(a, it.message, Toast.LENGTH_LONG).show() }
                // A profile without a PIN switches immediately without asking.
                if (target.optString("pin_hash").isEmpty()) switch("")
                else {
                    val pinField: EditText = GoldUi.field(a, "Code PIN du profil", true)
                    AlertDialog.Builder(a).setTitle(target.optString("name")).setView(pinField)
                        .setPositiveButton("Ouvrir") { _, _ -> switch(pinField.text.toString()) }
                        .setNegativeButton("Annuler", null).show()
                }
            }.setNegativeButton("Fermer", null).show()
    }
}
