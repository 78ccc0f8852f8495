/*
 * Sends each app request either to the signed-in DirectSession or, when there is none or it
 * answers null, as a JSON POST to the panel, and caches the session facts the replies carry. login
 * and restore build a DirectSession and pass it to start, which sets direct and token and fills
 * the other fields through keep. request then refreshes those fields whenever a /api/session or
 * /api/maintenance answer passes through. The fields are volatile with private setters, so other
 * threads read the latest values, and logout empties them all.
 */
package com.torlanor.player

import java.io.IOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's backend: the direct session with the provider when one is signed in, else the panel.
 * The panel's address is the "torlanor.panel" setting; routes go as ?r=/path.
 */
internal object BackendClient {
    /**
     * Default panel address, used only when the torlanor.panel system property is unset.
     */
    private const val PANEL = "https://panel.example/app/index.php"
    /**
     * MainActivity.maintenanceOver recognises a maintenance status line by this prefix, so the
     * text built by maintenanceText must keep starting with it.
     */
    const val MAINTENANCE = "Maintenance en cours · "
    /**
     * Read again on every access, so setting the property later moves all later calls.
     */
    val panel: String get() = System.getProperty("torlanor.panel") ?: PANEL

    /**
     * When set, request offers each path to this session first and falls back to the panel only on
     * a null answer.
     */
    @Volatile private var direct: DirectSession? = null
    @Volatile var token = ""; private set
    @Volatile var revision = ""; private set
    @Volatile var serverId = ""; private set
    @Volatile var userAgent = ""; private set
    /**
     * Starts as an empty object rather than null, so readers such as optBoolean simply get
     * defaults before any reply.
     */
    @Volatile var subscription = JSONObject(); private set
    @Volatile var maintenance = JSONObject(); private set

    fun hasDirectSession() = direct != null

    /**
     * Example: {"active":true,"message":""} gives the prefix followed by the fixed sentence; a
     * missing or false "active" gives an empty string.
     */
    fun maintenanceText(): String = if (!maintenance.optBoolean("active")) "" else
        MAINTENANCE + maintenance.optString("message").ifBlank { "Le service revient bientôt." }

    /**
     * While maintenance is active its text replaces the caller's fallback message.
     */
    fun errorText(fallback: String) = maintenanceText().ifBlank { fallback }

    fun presenceIdentity(): JSONObject? = direct?.presenceIdentity()

    /**
     * Any query already on the panel address is dropped and the route goes in r. Example:
     * "/api/x?a=1" becomes "<panel>?r=/api/x&a=1", and "/api/x" becomes "<panel>?r=/api/x".
     */
    fun endpoint(path: String): String {
        val query = path.substringAfter('?', "")
        return "${panel.substringBefore('?')}?r=${path.substringBefore('?')}" + if (query.isEmpty()) "" else "&$query"
    }

    /**
     * Empty without a direct session or without the field, and then call sends no Authorization
     * header.
     */
    private fun clientToken() = direct?.presenceIdentity()?.optString("client_token").orEmpty()

    /** One panel call: POST of the JSON body, with the client token when one is given. */
    private fun call(path: String, body: JSONObject, clientToken: String, connection: ((HttpURLConnection?) -> Unit)? = null): String {
        val http = DeviceNetwork.open(URL(endpoint(path)))
        try {
            http.connectTimeout = 10_000
            http.readTimeout = 30_000
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            http.setRequestProperty("Accept", "application/json")
            if (clientToken.isNotEmpty()) http.setRequestProperty("Authorization", "Bearer $clientToken")
            // The caller gets the live connection before the body is written, so it can keep it
            // and disconnect it from another thread; the finally block hands it null again.
            connection?.invoke(http)
            http.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status line.
            val status = http.responseCode
            val text = (if (status in 200..299) http.inputStream else http.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                // A JSON "error" field becomes the message; a body that is not JSON, or has no
                // such field, gives "Le service répond HTTP 500." for status 500.
                val message = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                throw BackendError(status, message.ifBlank { "Le service répond HTTP $status." })
            }
            return text
        } catch (error: SocketTimeoutException) {
            throw BackendError(504, "Le service ne répond pas. Réessayez.")
        } catch (error: IOException) {
            throw BackendError(503, "Service injoignable. Vérifiez la connexion.")
        } finally {
            connection?.invoke(null)
            http.disconnect()
        }
    }

    /**
     * Function values handed to DirectSession so it can reach the panel; trackedPanel also
     * forwards the connection callback.
     */
    private val panelCall: (String, JSONObject, String) -> String = { path, body, clientToken -> call(path, body, clientToken) }
    private val trackedPanel: (String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String? =
        { path, body, clientToken, connection -> call(path, body, clientToken, connection) }

    /**
     * The edition check runs before any network use. A BackendError is recorded with
     * DiagnosticInfo and rethrown; other exceptions pass through unrecorded.
     */
    fun request(path: String, body: JSONObject = JSONObject(), connection: ((HttpURLConnection?) -> Unit)? = null): String {
        try {
            AppEdition.check(path, body)
            val answer = direct?.handle(path, body, connection) ?: call(path, body, clientToken(), connection)
            when (path) {
                "/api/session" -> keep(JSONObject(answer))
                "/api/maintenance" -> maintenance = JSONObject(answer)
            }
            return answer
        } catch (error: BackendError) {
            DiagnosticInfo.failure(path, error.status)
            throw error
        }
    }

    /**
     * Missing fields become empty strings or empty objects, so a reply without them clears the
     * cached values.
     */
    private fun keep(reply: JSONObject) {
        val route = reply.optString("route_revision")
        val server = reply.optString("server_id")
        // Revision and server id are replaced together, and CatalogCache.scope builds on both.
        if (route != revision || server != serverId) { revision = route; serverId = server }
        userAgent = reply.optString("user_agent")
        subscription = reply.optJSONObject("subscription") ?: JSONObject()
        maintenance = reply.optJSONObject("maintenance") ?: JSONObject()
    }

    /**
     * Catalogue streaming has no panel fallback: without a direct session it fails with 401.
     */
    fun streamVod(body: JSONObject, connection: ((HttpURLConnection?) -> Unit)?, consume: (Reader) -> Unit) {
        AppEdition.check("/api/catalog", body)
        (direct ?: throw BackendError(401, "Session expirée. Reconnectez-vous.")).vodCatalog(body, connection, consume)
    }

    /**
     * Goes straight to the panel without a client token, skipping the direct session, the edition
     * check and failure recording.
     */
    fun deviceCommand(path: String, body: JSONObject): JSONObject = JSONObject(call(path, body, ""))

    fun sendPresence(payload: JSONObject, token: String) { call("/api/client/presence", payload, token) }

    /** The gammes offered at sign-in, as {id, name}. */
    fun servers(): List<JSONObject> {
        // A reply without a "servers" array gives an empty list, and entries that are not objects
        // are dropped.
        val list = JSONObject(call("/api/servers", JSONObject(), "")).optJSONArray("servers") ?: JSONArray()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
    }

    /** Signs in directly with the provider behind the gamme; the profile is what AccountBook keeps. */
    fun login(serverId: String, username: String, password: String): JSONObject {
        val session = DirectSession.login(
            JSONObject().put("server_id", serverId).put("username", username).put("password", password),
            panelCall, trackedPanel = trackedPanel,
        )
        return start(session, JSONObject(session.loginReply()))
    }

    /** Takes a saved profile back; its session is checked by the next /api/session. */
    fun restore(profile: JSONObject): JSONObject {
        val data = profile.getJSONObject("direct")
        val session = DirectSession.restore(data, panelCall, trackedPanel = trackedPanel)
        // A reply rebuilt from the saved data fills the fields before any network call; the
        // /api/session request below then replaces them through keep.
        start(session, JSONObject().put("server_id", session.serverId)
            .put("route_revision", data.optJSONObject("config")?.optString("route_revision").orEmpty())
            .put("user_agent", session.currentUserAgent())
            .put("subscription", ProviderAccount.summary(data.optJSONObject("account") ?: JSONObject())))
        // If this request throws, direct stays set and the error reaches the caller.
        return JSONObject(request("/api/session"))
    }

    /**
     * direct is set before keep, so hasDirectSession and presenceIdentity already answer while the
     * fields are being filled.
     */
    private fun start(session: DirectSession, reply: JSONObject): JSONObject {
        direct = session
        token = session.appToken
        keep(reply)
        val identity = session.presenceIdentity()
        // The NUL separator keeps the pair distinct: server "ab" with user "c" hashes differently
        // from "a" with "bc".
        return JSONObject().put("token", token)
            .put("account", CatalogCache.hash("${identity.optString("server_id")}\u0000${identity.optString("username")}"))
            .put("user", identity.optString("username"))
            .put("direct", session.snapshot())
    }

    /** The saved profile with the session's current state, for AccountBook. */
    fun profile(saved: JSONObject): JSONObject =
        JSONObject(saved.toString()).apply { direct?.let { put("direct", it.snapshot()).put("token", token) } }

    fun logout() {
        // A failing logout call is ignored, so the local state below is cleared in every case.
        runCatching { direct?.handle("/api/logout", JSONObject(), null) }
        direct = null
        token = ""
        revision = ""
        serverId = ""
        userAgent = ""
        subscription = JSONObject()
        maintenance = JSONObject()
    }
}
