/*
 * Keeps a device-side session with an Xtream-style provider API, using a separate panel for the
 * server configuration: routes, per-route user agents, client token and maintenance state.
 * Provider calls go through transfer, which builds a player_api.php URL on the active route and
 * retries once after another thread has re-authenticated, after a 401 re-authentication, or after
 * failing over to another route on a transient status. authenticate walks routes and user agents
 * until ProviderAccount.active accepts the account reply. session re-reads the panel configuration
 * at most every 30 seconds and re-authenticates every five minutes or when the route revision
 * changes. handle maps local API paths onto catalog, playback, guide, replay and panel requests,
 * and instances are built only through login or restore.
 */
package com.torlanor.player

import android.util.Base64
import java.io.Reader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so login and restore are the only ways to build an instance. panel
 * takes (path, body, client token) and transport takes (url, user agent, flag, connection
 * callback). When trackedPanel returns null, request falls back to panel, and refreshConfig does
 * the same. When streaming is null, readers wrap the string that transport returns.
 */
internal class DirectSession private constructor(
    private val username: String,
    private val password: String,
    initial: JSONObject,
    private val panel: (String, JSONObject, String) -> String,
    private val transport: (String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String,
    private val streaming: ((String, String, ((HttpURLConnection?) -> Unit)?, (Reader) -> Unit) -> Unit)? = null,
    private val trackedPanel: ((String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String?)? = null,
) {
    /**
     * Parsing the string form gives the session its own JSONObject, so later changes to the
     * caller's object do not reach it.
     */
    @Volatile private var config: JSONObject = JSONObject(initial.toString())
    @Volatile private var agent: String = NetworkIdentity.effective(
        ProviderAccount.urlConfig(initial, initial.optString("url")).optString("user_agent"),
    )
    /**
     * Trailing slashes are trimmed so this value compares equal to the entries returned by
     * routes().
     */
    @Volatile private var activeUrl: String = initial.optString("url").trimEnd('/')
    /**
     * Maps each route to the time it last failed. Only failover reads or writes it, and failover
     * is synchronized.
     */
    private val failedRoutes = linkedMapOf<String, Long>()
    /**
     * Holds the last reply that authenticate accepted. play reads its allowed output formats, and
     * stamp and replay read its timezone through ProviderAccount.summary.
     */
    @Volatile private var account: JSONObject = JSONObject()
    /**
     * Time of the last successful authentication. Zero forces the next session call to
     * authenticate with fallback agents and makes any failure of that call fatal.
     */
    @Volatile private var checkedAt = 0L
    /**
     * Incremented on each successful authentication. transfer compares it with the value it read
     * before the request to detect that another thread has already re-authenticated.
     */
    @Volatile private var authenticationVersion = 0L
    /**
     * Time of the last successful config refresh. Setting it to zero forces session to refresh the
     * config on its next call.
     */
    private var configAt = 0L
    /**
     * A random token for each instance. reply returns it as the session token.
     */
    val appToken = "direct:${UUID.randomUUID()}"
    val serverId get() = config.getString("server_id")

    fun currentUserAgent() = agent

    /**
     * The whole value must be ASCII digits, so "12a" and an empty string are both rejected with
     * 400.
     */
    private fun numeric(value: String): String {
        if (!Regex("[0-9]+").matches(value)) throw BackendError(400, "Identifiant de contenu invalide.")
        return value
    }

    /**
     * The active URL is checked again on every use. An address with user info, a query or a
     * fragment is refused, and the unparsed string is returned.
     */
    private fun base(): String {
        val url = activeUrl
        val parsed = url.toHttpUrlOrNull()
            ?: throw BackendError(400, "Adresse du fournisseur invalide.")
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
            parsed.query != null || parsed.fragment != null
        ) throw BackendError(400, "Adresse du fournisseur invalide.")
        return url
    }

    /**
     * Returns the primary URL followed by at most the first five fallback_urls, trimmed, with
     * duplicates removed and order kept. A single entry that does not parse or that carries
     * credentials, a query or a fragment makes the whole call throw 400.
     */
    private fun routes(): List<String> {
        val values = mutableListOf(config.getString("url"))
        config.optJSONArray("fallback_urls")?.let { array ->
            for (index in 0 until minOf(5, array.length())) values += array.optString(index)
        }
        return values.map { it.trimEnd('/') }.distinct().onEach { url ->
            val parsed = url.toHttpUrlOrNull()
            if (parsed == null || parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
                parsed.query != null || parsed.fragment != null
            ) throw BackendError(400, "Adresse de secours invalide.")
        }
    }

    /**
     * These statuses are treated as route or user-agent trouble that another attempt may get past.
     * Any other status ends retries at once.
     */
    private fun isTransient(status: Int) = status in setOf(403, 406, 408, 415, 429, 495) || status in 500..599

    @Synchronized
    private fun failover(connection: ((HttpURLConnection?) -> Unit)?): Boolean {
        // The route is marked failed even when no candidate remains, so it is skipped by later
        // failovers for five minutes.
        val failed = activeUrl
        val now = System.currentTimeMillis()
        failedRoutes[failed] = now
        // Routes that failed within the last five minutes are skipped.
        val candidates = routes().filter { it != failed && now - (failedRoutes[it] ?: 0) > 5 * 60_000 }
        // For example, a route that failed four minutes ago is skipped, while one that failed six
        // minutes ago is a candidate again.
        if (candidates.isEmpty()) return false
        return try {
            // On success authenticate leaves activeUrl on the candidate that worked and may also
            // change the agent.
            authenticate(connection, true, candidates)
            true
        } catch (error: BackendError) {
            // A 401 or 499 is passed on to the caller. Any other failure only reports that no
            // switch happened.
            activeUrl = failed
            if (error.status == 401 || error.status == 499) throw error
            false
        }
    }

    /**
     * Credentials travel as query parameters. With a null action the URL is the bare account
     * request that authenticate uses, and extra values are added as strings.
     */
    private fun apiUrl(action: String?, extra: JSONObject = JSONObject()): String {
        val builder = "${base()}/player_api.php".toHttpUrlOrNull()!!.newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        if (action != null) builder.addQueryParameter("action", action)
        for (key in extra.keys()) builder.addQueryParameter(key, extra.optString(key))
        return builder.build().toString()
    }

    /**
     * The reading step is passed in so that string reads and streamed reads share the same
     * single-retry logic.
     */
    private fun <T> transfer(
        action: String?,
        extra: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
        read: (String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> T,
    ): T {
        // The version is read before the request so a re-authentication finished by another thread
        // during this request can be detected.
        val version = authenticationVersion
        return try {
            read(apiUrl(action, extra), agent, action != null, connection)
        } catch (error: BackendError) {
            // A null action is authenticate's own probe. Retrying it here would recurse into
            // authenticate, so its errors go straight back.
            if (action == null) throw error
            // Retry once, unless another call already re-authenticated in the meantime.
            val switched = synchronized(this) {
                // Another thread has already switched route or agent, so the request is simply
                // retried on the new settings.
                if (authenticationVersion != version) return@synchronized true
                if (error.status == 401) {
                    // A 401 re-authenticates on the current routes with the non-fallback agent
                    // choice.
                    authenticate(connection, false, null)
                    return@synchronized true
                }
                if (!isTransient(error.status)) return@synchronized false
                if (!failover(connection)) return@synchronized false
                true
            }
            if (!switched) throw error
            // The URL is rebuilt because activeUrl may have changed. A second failure goes back to
            // the caller without another retry.
            read(apiUrl(action, extra), agent, true, connection)
        }
    }

    /**
     * The string-returning form of transfer, which reads through transport.
     */
    private fun api(
        action: String?,
        extra: JSONObject = JSONObject(),
        connection: ((HttpURLConnection?) -> Unit)? = null,
    ) = transfer(action, extra, connection, transport)

    /**
     * Only the movie and series listings are accepted. An optional category_id must be digits. The
     * reply is handed to consume as a Reader, streamed when a streaming reader exists and
     * otherwise read fully by transport first.
     */
    fun vodCatalog(
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
        consume: (Reader) -> Unit,
    ) {
        val action = body.optString("action")
        require(action in setOf("get_vod_streams", "get_series"))
        val extra = JSONObject()
        if (body.has("category_id")) extra.put("category_id", numeric(body.optString("category_id")))
        transfer(action, extra, connection) { url, userAgent, _, destination ->
            val stream = streaming
            if (stream != null) stream(url, userAgent, destination, consume) else {
                StringReader(transport(url, userAgent, true, destination)).use(consume)
            }
        }
    }

    fun vodInfo(
        kind: String,
        id: String,
        connection: ((HttpURLConnection?) -> Unit)?,
        consume: (Reader) -> Unit,
    ) {
        // A movie maps to get_vod_info with vod_id, and a series to get_series_info with
        // series_id. The id must be digits.
        require(kind in setOf("movie", "series"))
        val action = if (kind == "movie") "get_vod_info" else "get_series_info"
        val key = if (kind == "movie") "vod_id" else "series_id"
        transfer(action, JSONObject().put(key, numeric(id)), connection) { url, userAgent, _, destination ->
            val stream = streaming
            if (stream != null) stream(url, userAgent, destination, consume) else {
                StringReader(transport(url, userAgent, true, destination)).use(consume)
            }
        }
    }

    /**
     * Any reply that is not a JSON object becomes a 502.
     */
    private fun objectData(raw: String): JSONObject = try {
        JSONObject(raw)
    } catch (_: Exception) {
        throw BackendError(502, "Réponse du fournisseur incompatible avec Xtream.")
    }

    /**
     * Tries each route in turn, and within a route each candidate user agent, until the account
     * reply is accepted. A win leaves activeUrl and agent on the winning pair and updates account,
     * checkedAt and authenticationVersion. Every failure path restores the previous route and
     * agent before throwing.
     */
    @Synchronized
    private fun authenticate(
        connection: ((HttpURLConnection?) -> Unit)?,
        fallback: Boolean,
        selected: List<String>?,
    ) {
        val previous = activeUrl
        val previousAgent = agent
        // Without a selection the active route goes first and the rest follow in config order.
        // Entries no longer in routes() are dropped. For example, active B with routes [A, B, C]
        // gives [B, A, C].
        val currentRoutes = selected ?: (listOf(activeUrl) + routes()).distinct()
            .filter { it in routes() }
        var lastError: BackendError? = null

        for (route in currentRoutes) {
            activeUrl = route
            val routeConfig = ProviderAccount.urlConfig(config, route)
            // With fallback, ProviderAccount.agents supplies the candidate agents, seeded with the
            // previous agent only on the previous route. Without fallback there is one agent: the
            // previous one on the previous route, unless custom_user_agent is set, and otherwise
            // the configured one.
            val identities = if (fallback) ProviderAccount.agents(
                routeConfig,
                if (route == previous) previousAgent else "",
            ) else listOf(
                if (!routeConfig.optBoolean("custom_user_agent") && route == previous) previousAgent
                else NetworkIdentity.effective(routeConfig.optString("user_agent")),
            )
            for (identity in identities) {
                agent = identity
                try {
                    // The null action sends the account request, and transfer does not retry it.
                    val result = objectData(api(null, connection = connection))
                    // A reply that parses but is not active becomes a 401. A 401 is not transient,
                    // so it stops the whole search.
                    if (!ProviderAccount.active(result)) throw BackendError(
                        401,
                        "Identifiants refusés ou compte inactif pour cette gamme.",
                    )
                    account = result
                    checkedAt = System.currentTimeMillis()
                    authenticationVersion++
                    return
                } catch (error: BackendError) {
                    lastError = error
                    // A non-transient error ends the search at once, and no other route is tried.
                    if (!isTransient(error.status)) {
                        activeUrl = previous
                        agent = previousAgent
                        throw error
                    }
                    // Only these statuses are worth trying with another user agent on the same route.
                    if (error.status !in setOf(403, 406, 415, 500, 502, 520)) break
                }
            }
        }
        // This point is reached only when every route was exhausted with transient errors, or when
        // there were no routes. Without a recorded error the result is a 503.
        activeUrl = previous
        agent = previousAgent
        throw lastError
            ?: BackendError(503, "Le fournisseur est injoignable depuis cet appareil.")
    }

    /**
     * expires_in is 30 days in seconds, which is 2592000. On a fallback route the route_revision
     * gets ":" plus the active URL's hash code in hexadecimal, read as unsigned, so a route change
     * shows up in the revision. On the primary route the revision is passed through unchanged.
     */
    private fun reply(token: String = appToken, stale: Boolean = false) = JSONObject()
        .put("token", token).put("persistent", true).put("expires_in", 30 * 24 * 60 * 60)
        .put(
            "route_revision",
            config.optString("route_revision") +
                if (activeUrl == config.optString("url").trimEnd('/')) ""
                else ":${activeUrl.hashCode().toUInt().toString(16)}",
        )
        .put("server_id", serverId).put("server_name", config.optString("server_name"))
        .put("user_agent", agent)
        .put("subscription", ProviderAccount.summary(account, stale))
        .put("maintenance", config.optJSONObject("maintenance") ?: JSONObject())

    /**
     * Returns a pair: whether the route revision changed, and whether the refresh failed softly.
     */
    private fun refreshConfig(connection: ((HttpURLConnection?) -> Unit)?, now: Long): Pair<Boolean, Boolean> {
        var changed = false
        var stale = false
        try {
            val fresh = JSONObject(
                trackedPanel?.invoke("/api/client/connection", JSONObject().put("server_id", serverId), "", connection)
                    ?: panel("/api/client/connection", JSONObject().put("server_id", serverId), ""),
            )
            // This 401 is caught just below and rethrown as the "reconnect" 401.
            if (fresh.getString("server_id") != serverId) throw BackendError(401, "Gamme invalide.")
            changed = fresh.optString("route_revision") != config.optString("route_revision")
            val previous = config.optString("url")
            config = fresh
            // The active route falls back to the primary URL when the primary URL itself changed
            // or when the active route is no longer listed.
            if (previous != fresh.optString("url") || activeUrl !in routes()) {
                activeUrl = fresh.getString("url").trimEnd('/')
            }
            // After a revision change the agent is reset from the config, and checkedAt is cleared
            // so that session authenticates again.
            if (changed) {
                agent = NetworkIdentity.effective(
                    ProviderAccount.urlConfig(config, activeUrl).optString("user_agent"),
                )
                checkedAt = 0L
            }
            // configAt is updated only on success, so after a failed refresh the next session call
            // tries again at once.
            configAt = now
        } catch (error: BackendError) {
            // A 400, 401 or 404 from the panel means the server is gone for this client and ends
            // the session. Any other error keeps the old config and marks the reply stale.
            if (error.status in setOf(400, 401, 404)) throw BackendError(401, "Gamme indisponible. Reconnectez-vous.")
            stale = true
        } catch (_: Exception) { stale = true }
        return changed to stale
    }

    /**
     * Refreshes the config when it is 30 seconds old or older, and re-authenticates when five
     * minutes have passed or the config changed. Fallback agents are used when the config changed
     * or no authentication has succeeded yet.
     */
    @Synchronized
    private fun session(connection: ((HttpURLConnection?) -> Unit)?): String {
        val now = System.currentTimeMillis()
        var configChanged = false
        var stale = false
        if (now - configAt >= 30_000) {
            val refreshed = refreshConfig(connection, now)
            configChanged = refreshed.first
            stale = refreshed.second
        }
        if (now - checkedAt >= 5 * 60_000 || configChanged) {
            try {
                authenticate(connection, configChanged || checkedAt == 0L, null)
            } catch (error: BackendError) {
                // An authentication failure is tolerated as staleness only when an earlier
                // authentication succeeded and the status is not 401.
                if (error.status == 401 || checkedAt == 0L) throw error
                stale = true
            }
        }
        return reply(stale = stale).toString()
    }

    /**
     * The client token goes with each request. A null result from trackedPanel means it did not
     * take the request, and panel is used instead.
     */
    private fun request(
        path: String,
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
    ): String {
        trackedPanel?.invoke(
            path,
            body,
            config.optString("client_token"),
            connection,
        )?.let { return it }
        return panel(path, body, config.optString("client_token"))
    }

    /**
     * After a 401, configAt is cleared and session is run to refresh the config, then the request
     * is sent once more. Errors from session or from the second attempt are passed on.
     */
    private fun clientRequest(
        path: String,
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
    ): String = try {
        request(path, body, connection)
    } catch (error: BackendError) {
        if (error.status != 401) throw error
        synchronized(this) {
            configAt = 0
            session(connection)
        }
        request(path, body, connection)
    }

    /**
     * Holds the fields that restore reads back. restore recomputes the agent and resets checkedAt,
     * so the saved agent and checked_at are not reused.
     */
    @Synchronized
    fun snapshot() = JSONObject().put("username", username).put("password", password)
        .put("config", config).put("agent", agent).put("account", account)
        .put("checked_at", checkedAt).put("active_url", activeUrl)

    /**
     * Returns null for a path this session does not serve.
     */
    fun handle(
        path: String,
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
    ): String? {
        // Only the listed actions are forwarded. Any id parameters present must be digits, and
        // get_short_epg is always capped at 12 entries.
        fun clean(action: String): String {
            if (action !in setOf("get_live_categories", "get_live_streams", "get_vod_categories",
                    "get_vod_streams", "get_series_categories", "get_series", "get_series_info",
                    "get_vod_info", "get_short_epg")) throw BackendError(400, "Action invalide.")
            return api(action, JSONObject().apply {
                for (key in listOf("category_id", "series_id", "vod_id", "stream_id")) {
                    if (body.has(key)) put(key, numeric(body.optString(key)))
                }
                if (action == "get_short_epg") put("limit", "12")
            }, connection)
        }
        return when (path) {
            "/api/logout" -> """{"ok":true}"""
            "/api/replay" -> replay(body, connection)
            "/api/failover" -> JSONObject().put("changed", failover(connection)).toString()
            "/api/session" -> session(connection)
            "/api/device/diagnostic" -> {
                // stage records the step in progress, so a failure reports where it stopped.
                // Clearing configAt forces a panel refresh. An explicit non-fallback
                // authentication then runs even when session has just authenticated. Finally the
                // number of live folders is counted.
                var stage = "panel"
                val started = System.currentTimeMillis()
                try {
                    configAt = 0L
                    session(connection)
                    stage = "compte fournisseur"
                    authenticate(connection, fallback = false, selected = null)
                    stage = "dossiers fournisseur"
                    val raw = api("get_live_categories", connection = connection)
                    val folders = JSONArray(raw)
                    JSONObject()
                        .put("result", "Accès réussi depuis cet appareil")
                        .put("stage", "dossiers fournisseur")
                        .put("http_status", 200)
                        .put("folders", folders.length())
                        .put("elapsed_ms", System.currentTimeMillis() - started)
                        .toString()
                } catch (error: BackendError) {
                    JSONObject()
                        .put("result", "Échec depuis cet appareil")
                        .put("stage", stage)
                        .put("http_status", error.status)
                        .put("elapsed_ms", System.currentTimeMillis() - started)
                        .toString()
                }
            }
            "/api/play" -> play(body)
            "/api/maintenance" -> JSONObject(panel(path, JSONObject().put("server_id", serverId), ""))
                .also { synchronized(this) { config = JSONObject(config.toString())
                    .put("maintenance", it) } }.toString()
            "/api/sports/calendar" -> clientRequest("/api/client/sports/calendar", body, connection)
            "/api/catalog" -> clean(body.optString("action"))
            "/api/guide" -> {
                // The provider guide comes first. If it fails with any status other than 401 or
                // 499, or returns no events, the panel EPG is asked instead, using the channel
                // name and EPG id from CatalogVariants.find, or blank values when the channel is
                // not found.
                val stream = numeric(body.optString("stream_id"))
                val events = try {
                    guide(stream, connection)
                } catch (error: BackendError) {
                    if (error.status in setOf(401, 499)) throw error
                    JSONArray()
                }
                if (events.length() > 0) JSONObject().put("events", events).toString()
                else {
                    val channel = CatalogVariants.find("live", stream) ?: JSONObject()
                    val guideBody = JSONObject()
                        .put("stream_id", stream)
                        .put("name", channel.optString("name"))
                        .put("epg_channel_id", channel.optString("epg_channel_id"))
                    clientRequest("/api/client/experience/epg", guideBody, connection)
                }
            }
            "/api/device/report" ->
                clientRequest("/api/client/diagnostic", body, connection)
            "/api/metadata" -> {
                // Replies with info and, for a movie, movie_data. A series always gets an empty
                // movie_data.
                if (body.optString("kind") !in listOf("movie", "series")) throw BackendError(400, "Type invalide.")
                val movie = body.optString("kind") == "movie"
                objectData(api(
                    if (movie) "get_vod_info" else "get_series_info",
                    JSONObject().put(
                        if (movie) "vod_id" else "series_id",
                        numeric(body.optString("id")),
                    ),
                    connection,
                )).let {
                    JSONObject().put("info", it.optJSONObject("info") ?: JSONObject())
                        .put(
                            "movie_data",
                            if (movie) it.optJSONObject("movie_data")
                                ?: JSONObject() else JSONObject(),
                        ).toString()
                }
            }
            else -> if (path.startsWith("/api/client/experience")) {
                clientRequest(path, body, connection)
            } else null
        }
    }

    /**
     * Builds a direct stream URL as base/kind/user/password/id.extension, with both credentials
     * percent-encoded.
     */
    private fun play(body: JSONObject): String {
        val kind = body.optString("kind")
        if (kind !in setOf("live", "movie", "series")) throw BackendError(400, "Lecture invalide.")
        val id = numeric(body.optString("id"))
        // URLEncoder encodes a space as "+", which a path segment does not accept, so "a b"
        // becomes "a%20b".
        fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        val live = kind == "live"
        val allowedFormats = account.optJSONObject("user_info")?.optJSONArray("allowed_output_formats")
            ?.let { (0 until it.length()).mapTo(mutableSetOf()) { index -> it.optString(index).lowercase() } }
            ?: emptySet()
        val requested = body.optString("extension", if (live) "ts" else "mp4")
        // Live streams use a format the account allows when one is listed.
        val extension = if (live) {
            // For example, a live request with allowed formats [ts, m3u8] gets m3u8 with
            // compatibility set and ts without it. With no formats listed, the requested extension
            // is kept, which defaults to ts.
            if (body.optBoolean("compatibility")) {
                if ("m3u8" in allowedFormats) "m3u8"
                else if ("ts" in allowedFormats) "ts"
                else requested
            } else if ("ts" in allowedFormats) "ts" else requested
        } else requested
        // The final extension must be 2 to 5 lowercase letters or digits, whichever branch chose
        // it.
        if (!extension.matches(Regex("[a-z0-9]{2,5}"))) throw BackendError(400, "Format de lecture invalide.")
        return JSONObject().put(
            "url",
            "${base()}/$kind/${encode(username)}/${encode(password)}/$id.$extension",
        ).put("user_agent", agent).toString()
    }

    /**
     * Decoding is attempted only on text shaped like padded Base64 whose length is a multiple of
     * four, so "abc" comes back unchanged. The result is used only if the bytes are valid UTF-8,
     * and the original text is returned otherwise.
     */
    private fun decoded(value: String): String {
        if (value.isBlank() || value.length % 4 != 0 || !Regex("[A-Za-z0-9+/]+={0,2}").matches(value)) return value
        return try {
            val bytes = Base64.decode(value, Base64.DEFAULT)
            Charsets.UTF_8.newDecoder().apply { onMalformedInput(CodingErrorAction.REPORT) }
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: Throwable) { value }
    }

    private fun stamp(row: JSONObject, unix: String, text: String): Long {
        // Values this large are milliseconds.
        row.optString(unix).toLongOrNull()?.takeIf { it > 0 }?.let {
            // For example, 1700000000000 becomes 1700000000, while 1700000000 is kept as seconds.
            return if (it > 100_000_000_000L) it / 1000 else it
        }
        // The text form is read as "yyyy-MM-dd HH:mm:ss" in the account timezone, which defaults
        // to UTC, then as an ISO instant. It yields 0 when neither parses.
        val value = row.optString(text)
        return runCatching {
            LocalDateTime.parse(
                value,
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            ).atZone(ZoneId.of(ProviderAccount.summary(account).optString("timezone", "UTC")))
                .toEpochSecond()
        }.recoverCatching { Instant.parse(value).epochSecond }.getOrDefault(0)
    }

    /**
     * Prefers get_simple_data_table. It falls back to get_short_epg when that call fails with any
     * status other than 401 or 499, or when its reply has no epg_listings. A reply still without
     * epg_listings gives a 502.
     */
    private fun guide(id: String, connection: ((HttpURLConnection?) -> Unit)?): JSONArray {
        var shortGuide = false
        val data = try {
            objectData(api("get_simple_data_table", JSONObject().put("stream_id", id), connection))
        } catch (error: BackendError) {
            if (error.status in setOf(401, 499)) throw error
            shortGuide = true
            objectData(api("get_short_epg", JSONObject().put("stream_id", id)
                .put("limit", "12"), connection))
        }.let {
            if (it.optJSONArray("epg_listings") != null || shortGuide) it
            else objectData(api("get_short_epg", JSONObject().put("stream_id", id)
                    .put("limit", "12"), connection))
        }
        val rows = data.optJSONArray("epg_listings") ?: throw BackendError(502, "Guide indisponible.")
        val events = mutableListOf<JSONObject>()
        val now = Instant.now().epochSecond
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val start = stamp(row, "start_timestamp", "start")
            val end = stamp(row, "stop_timestamp", "end")
            // Rows without a usable start, or whose end is not after the start, are dropped.
            if (start <= 0 || end <= start) continue
            // Joining the provider id with the start keeps ids distinct when a provider repeats or
            // omits ids. A missing id falls back to the start time.
            val providerId = row.optString("id").ifBlank { start.toString() }
            events += JSONObject()
                .put("id", "$providerId@$start").put("provider_id", providerId)
                .put("start", start).put("end", end)
                .put("title", decoded(row.optString("title")))
                .put("synopsis", decoded(row.optString("description")))
                .put("category", listOf("category", "categories", "genre", "sport")
                    .joinToString(" ") { decoded(row.optString(it)) })
                .put("replay_available", row.optString("has_archive") == "1"
                    && end <= now && end - start <= 24 * 60 * 60)
        }
        // Events are sorted by start, and only the latest 1000 are kept.
        return JSONArray(
            events.sortedBy { it.optLong("start") }.takeLast(1_000),
        )
    }

    /**
     * Builds a timeshift URL for one guide event on the same stream.
     */
    private fun replay(
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)?,
    ): String {
        val id = numeric(body.optString("stream_id"))
        val events = guide(id, connection)
        val eventId = body.optString("event_id")
        val start = body.optLong("event_start", 0)
        // The event id may match either the combined id or the provider id. A non-zero event_start
        // must also match, which separates repeats of one provider id.
        val matches = (0 until events.length()).map { events.getJSONObject(it) }.filter {
            (it.optString("id") == eventId || it.optString("provider_id") == eventId) &&
                (start == 0L || it.optLong("start") == start)
        }
        // Zero matches, several matches, or one match without replay all give a 400.
        val event = matches.singleOrNull()?.takeIf { it.optBoolean("replay_available") }
            ?: throw BackendError(
                400,
                "Replay indisponible pour ce programme. Actualisez le guide.",
            )
        val startedAt = event.getLong("start")
        // The duration is in minutes, rounded up, so 3601 seconds gives (3601 + 59) / 60 = 61.
        val duration = (event.getLong("end") - startedAt + 59) / 60
        val zone = ZoneId.of(
            ProviderAccount.summary(account).optString("timezone", "UTC"),
        )
        // The start is formatted in the account timezone, as in "yyyy-MM-dd:HH-mm".
        val stamp = Instant.ofEpochSecond(startedAt).atZone(zone)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
        fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        return JSONObject()
            .put(
                "url",
                "${base()}/timeshift/${encode(username)}/${encode(password)}/$duration/$stamp/$id.ts",
            )
            .put("user_agent", agent)
            .toString()
    }

    fun presenceIdentity(): JSONObject = JSONObject().put("username", username).put("server_id", serverId)
        .put("client_token", config.optString("client_token"))

    fun loginReply() = reply().toString()

    companion object {
        // Rebuilds a session from snapshot data. The ProviderHttp streaming reader is installed
        // only when no transport is given. configAt and checkedAt both stay at zero, so the first
        // session call refreshes the config and authenticates with fallback agents.
        fun restore(
            data: JSONObject,
            panel: (String, JSONObject, String) -> String,
            transport: ((String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String)? = null,
            trackedPanel: ((String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String?)? = null,
        ): DirectSession {
            val http = ProviderHttp()
            return DirectSession(
                data.getString("username"),
                data.getString("password"),
                data.getJSONObject("config"),
                panel,
                transport ?: { url, userAgent, decompress, connection ->
                    http.read(url, userAgent, decompress, connection)
                },
                if (transport == null) ({ url, userAgent, connection, consume ->
                    http.stream(url, userAgent, connection, consume)
                }) else null,
                trackedPanel,
            ).also { session ->
                val saved = data.optString("active_url")
                // A saved route is reused only if the current config still lists it, and base()
                // then checks the chosen address.
                if (saved in session.routes()) session.activeUrl = saved
                session.base()
                session.agent = NetworkIdentity.effective(
                    ProviderAccount.urlConfig(session.config, session.activeUrl)
                        .optString("user_agent"),
                )
                session.account = data.optJSONObject("account") ?: JSONObject()
                session.checkedAt = 0
            }
        }

        // Checks the input and fetches the panel config for the server. It builds the session,
        // then authenticates with fallback agents before returning it, so a returned session has
        // an accepted account.
        fun login(
            body: JSONObject,
            panel: (String, JSONObject, String) -> String,
            transport: ((String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String)? = null,
            connection: ((HttpURLConnection?) -> Unit)? = null,
            trackedPanel: ((String, JSONObject, String, ((HttpURLConnection?) -> Unit)?) -> String?)? = null,
        ): DirectSession {
            val serverId = body.optString("server_id")
            if (!serverId.matches(Regex("[0-9]+"))) {
                throw BackendError(400, "Choisissez votre gamme.")
            }
            val username = body.optString("username").trim()
            val password = body.optString("password")
            // The username is trimmed but the password is taken exactly as given.
            if (username.isBlank() || password.isEmpty()) {
                throw BackendError(400, "Renseignez vos identifiants.")
            }
            val config = try {
                JSONObject(
                    panel(
                        "/api/client/connection",
                        JSONObject().put("server_id", serverId),
                        "",
                    ),
                )
            } catch (error: BackendError) {
                // A 401, 404 or 405 whose message does not mention "Gamme" is reported as a 503
                // asking for the panel to be updated. Any other error is passed on unchanged.
                if (error.status in setOf(401, 404, 405) &&
                    error.message.orEmpty().contains("Gamme").not()
                ) {
                    throw BackendError(
                        503,
                        "Mettez le panel à jour avec le correctif de connexion directe.",
                    )
                }
                throw error
            }
            if (config.getString("server_id") != serverId) {
                throw BackendError(401, "Gamme invalide.")
            }
            val http = ProviderHttp()
            val reader: (String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String =
                { url, userAgent, decompress, callback ->
                    http.read(url, userAgent, decompress, callback)
                }
            val session = DirectSession(
                username,
                password,
                config,
                panel,
                transport ?: reader,
                if (transport == null) ({ url, userAgent, callback, consume ->
                    http.stream(url, userAgent, callback, consume)
                }) else null,
                trackedPanel,
            )
            session.base()
            // The config was just fetched, so the first session call skips the refresh for 30
            // seconds.
            session.configAt = System.currentTimeMillis()
            try {
                session.authenticate(connection, fallback = true, selected = null)
            } catch (error: BackendError) {
                val maintenance = config.optJSONObject("maintenance")
                // While the config marks maintenance active, any failure other than 499 is
                // reported as the maintenance message. It falls back to a default text when the
                // config gives none.
                if (error.status != 499 && maintenance?.optBoolean("active") == true) {
                    throw BackendError(
                        503,
                        "Maintenance · ${config.optString("server_name")} : " +
                            maintenance.optString("message", "Maintenance en cours."),
                    )
                }
                throw error
            }
            return session
        }
    }
}
