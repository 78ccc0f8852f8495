/*
 * Keeps several saved login profiles in one JSON envelope that is read from and written back whole
 * to a SessionVault. Each synchronized public method reads the envelope fresh, changes it and
 * saves it, so a profile saved without the schema key is turned into a one-row envelope on read
 * and is stored that way only at the next write. Row ids hash server and user name, so saving the
 * same login again replaces its row. Remote removal commands are applied once and their ids are
 * remembered.
 */
package com.torlanor.player

import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class AccountBook(private val vault: SessionVault) {
    /**
     * A string round trip gives a separate object, so callers never hold the rows stored in the
     * envelope.
     */
    private fun copy(profile: JSONObject) = JSONObject(profile.toString())

    private fun identity(profile: JSONObject): String {
        val direct = profile.optJSONObject("direct")
        val server = direct?.optJSONObject("config")?.optString("server_id").orEmpty()
        val user = direct?.optString("username").orEmpty().ifBlank { profile.optString("user") }
        // If either server id or user name is blank, the id comes from the account field alone.
        // The NUL separator keeps server "1" with user "23" apart from server "12" with user "3".
        val data = if (server.isBlank() || user.isBlank()) {
            "legacy\u0000${profile.optString("account")}"
        } else {
            "$server\u0000$user"
        }
        // The result is 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(data.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    @Throws(IOException::class)
    private fun envelope(): JSONObject {
        // An empty vault gives a fresh envelope with no active account.
        val stored = vault.read() ?: return JSONObject()
            .put("accounts_schema", 1)
            .put("active_id", "")
            .put("profiles", JSONArray())
        if (!stored.has("accounts_schema")) {
            // Reprise d'un ancien format à un seul compte.
            if (stored.optString("token").isNotBlank() && stored.optString("account").isNotBlank()) {
                val id = identity(stored)
                return JSONObject()
                    .put("accounts_schema", 1)
                    .put("active_id", id)
                    .put("profiles", JSONArray().put(JSONObject().put("id", id).put("profile", stored)))
            }
            throw IOException("Connexion enregistrée incomplète.")
        }
        // A later schema or a missing profile list throws, so these methods never write over data
        // they cannot read.
        if (stored.optInt("accounts_schema") != 1 || stored.optJSONArray("profiles") == null) {
            throw IOException("Comptes enregistrés momentanément illisibles.")
        }
        return stored
    }

    private fun rows(env: JSONObject): List<JSONObject> {
        val items = env.getJSONArray("profiles")
        // The returned objects are the ones held in env's array, so a put on a row changes env
        // itself.
        return (0 until items.length()).map { items.getJSONObject(it) }
    }

    @Synchronized
    fun hasActive(): Boolean = try {
        // Any read or parse failure falls back to whether the vault holds anything at all, so
        // unreadable data still counts as signed in.
        active() != null
    } catch (e: Exception) {
        // Données illisibles : on se contente de savoir si le coffre contient quelque chose.
        vault.has()
    }

    @Synchronized
    fun active(): JSONObject? {
        val env = envelope()
        val id = env.optString("active_id")
        // An empty active id or an id with no row gives null.
        return rows(env).firstOrNull { it.optString("id") == id }
            ?.getJSONObject("profile")
            ?.let(::copy)
    }

    @Synchronized
    fun list(): List<SavedAccount> {
        val env = envelope()
        val activeId = env.optString("active_id")
        return rows(env).map { row ->
            val profile = row.getJSONObject("profile")
            val direct = profile.optJSONObject("direct")
            val config = direct?.optJSONObject("config")
            val user = direct?.optString("username").orEmpty().ifBlank { profile.optString("user") }
            // With no server name and user "lea", the label becomes "Gamme enregistrée · lea".
            val gammeName = config?.optString("server_name").orEmpty().ifBlank { "Gamme enregistrée" }
            SavedAccount(
                row.getString("id"),
                row.optString("label").ifBlank { "$gammeName · $user" },
                user,
                gammeName,
                row.optString("id") == activeId,
                direct?.optJSONObject("account")
                    ?.let { ProviderAccount.summary(it) } ?: JSONObject(),
            )
        }.sortedByDescending { it.active }
    }

    @Throws(IOException::class)
    @Synchronized
    fun save(profile: JSONObject, existingOnly: Boolean = false) {
        // A missing token or account throws IllegalArgumentException, not IOException.
        require(profile.optString("token").isNotBlank() && profile.optString("account").isNotBlank())
        val env = envelope()
        val id = identity(profile)
        val existing = rows(env).toMutableList()
        val index = existing.indexOfFirst { it.optString("id") == id }
        // With existingOnly, an account removed in the meantime is not added back.
        if (existingOnly && index < 0) {
            throw IOException("Compte retiré de cet appareil.")
        }
        // Copying the existing row keeps its label.
        val row = if (index >= 0) copy(existing[index]) else JSONObject().put("id", id)
        row.put("profile", copy(profile))
        if (index >= 0) existing[index] = row else existing.add(row)
        // Every save makes this account the active one.
        env.put("profiles", JSONArray(existing)).put("active_id", id)
        vault.save(env)
    }

    @Throws(IOException::class)
    @Synchronized
    fun select(id: String): JSONObject {
        val env = envelope()
        val row = rows(env).firstOrNull { it.optString("id") == id }
            ?.getJSONObject("profile") ?: throw IOException("Ce compte n’est plus enregistré sur l’appareil.")
        // Only the active id changes. The profile itself is left as stored.
        env.put("active_id", id)
        vault.save(env)
        return copy(row)
    }

    @Synchronized
    fun rename(id: String, label: String) {
        val clean = label.trim()
        // The length is checked after trimming, so "  a  " is accepted as "a".
        require(clean.length in 1..80) { "Choisissez un nom de 1 à 80 caractères." }
        val env = envelope()
        val row = rows(env).firstOrNull { it.optString("id") == id }
            ?: throw IOException("Compte introuvable.")
        // The row belongs to env's array, so this put is what gets saved.
        row.put("label", clean)
        vault.save(env)
    }

    @Synchronized
    fun remove(id: String) {
        val env = envelope()
        // An unknown id still saves an unchanged list.
        env.put("profiles", JSONArray(rows(env).filterNot { it.optString("id") == id }))
        if (env.optString("active_id") == id) env.put("active_id", "")
        vault.save(env)
    }

    @Synchronized
    fun signOut() {
        val env = envelope()
        // Profiles stay stored. Only the active choice is cleared.
        env.put("active_id", "")
        vault.save(env)
    }

    /**
     * Une commande est appliquée une seule fois, puis son identifiant
     * reste dans l’enveloppe pour refuser toute rediffusion déjà reçue.
     */
    @Throws(IOException::class)
    @Synchronized
    fun applyRemoval(command: JSONObject): AccountRemoval {
        val id = command.getString("id")
        // Each failed check throws IllegalArgumentException before the vault is read.
        require(id.matches(Regex("[a-f0-9]{32}")) && command.optString("type") == "remove_account")
        val serverId = command.optString("server_id")
        require(serverId.matches(Regex("[0-9]+")))
        require(command.optString("username").isNotBlank())
        val env = envelope()
        val handled = env.optJSONArray("device_commands") ?: JSONArray()
        // A command already seen returns without saving anything.
        if ((0 until handled.length()).any { handled.optString(it) == id }) {
            return AccountRemoval(applied = false, activeRemoved = false)
        }

        var wasActive = false
        val kept = rows(env).filterNot { row ->
            val direct = row.getJSONObject("profile").optJSONObject("direct")
            // Only rows with a direct section can match. The stored user name is trimmed but the
            // command's is not, and several rows may match.
            val matches = direct?.optJSONObject("config")?.optString("server_id") == command.optString("server_id") &&
                direct?.optString("username")?.trim() == command.optString("username")
            if (matches && row.optString("id") == env.optString("active_id")) wasActive = true
            matches
        }
        if (wasActive) env.put("active_id", "")
        env.put("profiles", JSONArray(kept))
        // The id is recorded even when no row matched.
        handled.put(id)
        // Seuls les 512 derniers identifiants de commande sont conservés.
        env.put(
            "device_commands",
            JSONArray((maxOf(0, handled.length() - 512) until handled.length())
                .map { handled.getString(it) })
        )
        vault.save(env)
        // activeRemoved tells the caller that the account in use was removed.
        return AccountRemoval(applied = true, activeRemoved = wasActive)
    }
}
