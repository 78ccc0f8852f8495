/*
 * Reads a provider's login response and user-agent settings. It decides whether the account is
 * active, summarizes the expiry and timezone as JSON, picks the user agent configured for a URL,
 * and lists the user-agent strings to try in order.
 */
package com.torlanor.player

import android.os.Build
import java.time.ZoneId
import org.json.JSONObject

object ProviderAccount {
    /**
     * A missing "user_info" object is treated as an incompatible response and raised as a 502
     * BackendError.
     */
    fun active(data: JSONObject): Boolean {
        val user = data.optJSONObject("user_info")
            ?: throw BackendError(502, "Réponse de connexion du fournisseur incompatible.")
        val auth = user.optString("auth").trim().lowercase()
        // A literal "null" string is treated like an absent status.
        val status = user.optString("status").takeIf { it != "null" }.orEmpty().trim()
        // For example, auth "TRUE" with status "active" passes; a blank status also passes, but
        // auth "0" always fails.
        return auth in listOf("1", "true") && (status.isBlank() || status.equals("Active", true))
    }

    fun summary(data: JSONObject, stale: Boolean = false): JSONObject {
        val user = data.optJSONObject("user_info") ?: JSONObject()
        // An empty or invalid timezone makes ZoneId.of throw, which is caught so that "UTC" is
        // used.
        val zone = runCatching {
            ZoneId.of(data.optJSONObject("server_info")?.optString("timezone").orEmpty()).id
        }.getOrDefault("UTC")
        val out = JSONObject()
            .put("expiry_state", "unknown")
            .put("expires_at", JSONObject.NULL)
            .put("timezone", zone)
            .put("stale", stale)
        if (user.has("exp_date")) {
            val raw = user.optString("exp_date")
            val epoch = raw.toLongOrNull()
            when {
                // Empty, "null" or "0" dates mean no expiry; any other value outside the accepted
                // epoch range leaves the state "unknown".
                raw in listOf("", "null", "0") -> out.put("expiry_state", "unlimited")
                epoch != null && epoch in 1..4_102_444_800 ->
                    out.put("expiry_state", "dated").put("expires_at", epoch)
            }
        }
        return out
    }

    fun urlConfig(config: JSONObject, url: String): JSONObject {
        val out = JSONObject()
            .put("user_agent", config.optString("user_agent"))
            .put("custom_user_agent", config.optBoolean("custom_user_agent"))
        val overrides = config.optJSONArray("url_user_agents") ?: return out
        // Only the first six overrides are checked, and entries that are not objects are skipped.
        for (i in 0 until minOf(6, overrides.length())) {
            val item = overrides.optJSONObject(i) ?: continue
            if (item.optString("url").trimEnd('/') == url.trimEnd('/')) {
                return out.put("user_agent", item.optString("user_agent"))
                    .put("custom_user_agent", item.optBoolean("custom_user_agent"))
            }
        }
        return out
    }

    fun agents(config: JSONObject, remembered: String = ""): List<String> {
        val configured = NetworkIdentity.effective(config.optString("user_agent"))
        // A custom agent is the only candidate, with no fallbacks.
        if (config.optBoolean("custom_user_agent")) return listOf(configured)
        val system = System.getProperty("http.agent").orEmpty()
        // Candidates in order are the remembered agent, the configured one, the system agent and a
        // built Dalvik string; blanks are dropped, duplicates are removed after normalizing, and
        // at most four remain.
        return listOf(remembered, configured, system,
            "Dalvik/2.1.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})",
            "")
            .filter { it.isNotBlank() }.map(NetworkIdentity::effective).distinct().take(4)
    }
}
