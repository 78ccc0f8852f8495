/*
 * Turns a caller-supplied transport (path plus JSON body in, response text out) into support API
 * calls. Every call except services sends this account's client key from SupportInbox, and replies
 * are parsed as a JSON array or object, so a reply in any other shape throws JSONException.
 * Construction reads or creates the key, so it can throw if the account is blank or the key can't
 * be saved.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SupportClient(
    c: Context,
    account: String,
    private val request: (String, JSONObject) -> String
) {
    /**
     * Resolved once per client; SupportInbox.key rejects a blank account and throws IOException
     * when a new key can't be written.
     */
    private val clientKey = SupportInbox.key(c, account)
    /**
     * Built fresh on each call, so fields added for one request never leak into another.
     */
    private fun body() = JSONObject().put("client_key", clientKey)
    fun list(): List<JSONObject> {
        val values = JSONArray(request("/api/support/list", body()))
        // Entries that aren't JSON objects are dropped instead of failing the whole list.
        return (0 until values.length()).mapNotNull(values::optJSONObject)
    }
    fun services(): List<JSONObject> {
        // Sent with an empty body, without the client key.
        val values = JSONArray(request("/api/services", JSONObject()))
        return (0 until values.length()).mapNotNull(values::optJSONObject)
    }
    fun get(id: Long) = JSONObject(request("/api/support/get", body().put("id", id)))
    fun claim(code: String) =
        JSONObject(
            request(
                "/api/support/claim",
                body().put("code", code.trim())
            )
        )
    /**
     * Text fields are trimmed before sending, and nonce travels as request_id; SupportInbox.nonce
     * provides one.
     */
    fun create(service: Long, username: String, message: String, nonce: String) =
        JSONObject(
            request(
                "/api/report",
                body()
                    .put("service_id", service)
                    .put("username", username.trim())
                    .put("message", message.trim())
                    .put("request_id", nonce)
            )
        )
    fun reply(id: Long, message: String, nonce: String) =
        JSONObject(
            request(
                "/api/support/reply",
                body()
                    .put("id", id)
                    .put("message", message.trim())
                    .put("request_id", nonce)
            )
        )
}
