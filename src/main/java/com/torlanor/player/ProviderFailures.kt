/*
 * Turns a failed provider HTTP status and its response body into a BackendError carrying a French
 * user message. The body, cut to its first 8 KiB, is parsed as JSON when possible. A 403 whose
 * JSON shows rejected credentials, or a user_info.auth of 0 or false, is reported as a 401.
 */
package com.torlanor.player

import org.json.JSONObject

internal object ProviderFailures {
    fun error(status: Int, body: String = ""): BackendError {
        // Bodies that are not a JSON object leave payload null, so the status alone then picks the
        // message.
        val payload = runCatching { JSONObject(body.take(8 * 1024)) }.getOrNull()
        // Takes the first non-blank of message, error and detail, trimmed and lowercased, so the
        // set check below is an exact phrase match.
        val message = listOf("message", "error", "detail")
            .map { payload?.optString(it).orEmpty().trim().lowercase() }
            .firstOrNull(String::isNotBlank).orEmpty()
        val user = payload?.optJSONObject("user_info")
        val authMessage = message in setOf(
            "invalid credentials", "invalid username or password", "incorrect username or password",
            "authentication failed", "invalid login", "username or password is incorrect"
        )
        val disabledAccount = authMessage || (user != null && user.has("auth") &&
            user.optString("auth").lowercase() in setOf("0", "false"))
        // For example, status 403 with {"message":" Invalid Login "} yields 401 and the
        // credentials message.
        if (status == 403 && disabledAccount) {
            return BackendError(
                401,
                "Identifiants refusés ou compte inactif pour ce serveur (HTTP 403). Vérifiez la gamme, l’identifiant et le mot de passe."
            )
        }
        return BackendError(
            status,
            when (status) {
                401 -> "Identifiants refusés par le fournisseur."
                403 -> "Accès refusé par le fournisseur (HTTP 403). Vérifiez l’URL complète, son port et les autorisations du compte."
                404 -> "API du fournisseur introuvable (HTTP 404). Vérifiez l’URL complète et le port."
                429 -> "Trop de connexions chez le fournisseur. Patientez puis réessayez."
                else -> "Le fournisseur répond HTTP $status depuis cet appareil."
            }
        )
    }
}
