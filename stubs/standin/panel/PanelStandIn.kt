/*
 * Stand-in for the Torlanor panel (the app's own backend, not served anywhere): a small HTTP
 * server on 127.0.0.1 that answers the routes the app calls (?r=/path), from stubs/data/panel.json
 * and its own state: gammes pointing at the provider, connection config, maintenance, QR pairing
 * (approved by a "phone" through /api/pair/approve), options and update record, device commands,
 * presence, experience config/sync/messages and the guide of channels the provider has none for,
 * diagnostic reports, support tickets, the network test routes and the update file.
 */
package standin.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class PanelStandIn(private val providerUrl: String, data: File = File("stubs/data/panel.json"), port: Int = 0) : AutoCloseable {
    private val data = JSONObject(data.readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16)
    private val pairs = ConcurrentHashMap<String, JSONObject>()
    private val commands = CopyOnWriteArrayList<JSONObject>()
    private val tickets = CopyOnWriteArrayList<JSONObject>()
    private val sync = ConcurrentHashMap<String, JSONObject>()
    private val tests = ConcurrentHashMap.newKeySet<String>()
    private val reports = java.util.concurrent.atomic.AtomicInteger(1000)
    /** Each route called, in order, for whoever checks what the app asked for. */
    val calls = CopyOnWriteArrayList<String>()
    /** The last presence each installation reported. */
    val presence = ConcurrentHashMap<String, JSONObject>()
    @Volatile var maintenance = JSONObject().put("active", false).put("message", "")
    val url: String get() = "http://127.0.0.1:${server.address.port}/app/index.php"
    /** The update file that /updates/apk serves and /api/options announces. */
    var update: ByteArray = ByteArray(4096) { (it % 251).toByte() }

    init {
        server.createContext("/") { exchange ->
            runCatching { handle(exchange) }.onFailure { send(exchange, 500, JSONObject().put("error", it.message ?: "Erreur")) }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it, "panel-stand-in").apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun send(exchange: HttpExchange, status: Int, body: Any, type: String = "application/json") {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun fail(status: Int, message: String): Nothing = throw Refusal(status, message)
    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun sha(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
    private fun hex(count: Int) = ByteArray(count).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun servers() = data.getJSONArray("servers").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
    private fun gamme(body: JSONObject) = servers().firstOrNull { it.getString("id") == body.optString("server_id") }
        ?: fail(404, "Gamme inconnue.")
    private fun token(id: String) = sha("client:$id".toByteArray()).take(32)

    /** Queues a remove_account command for the installations where that account is present, as the panel's operator would. */
    fun queueRemoval(serverId: String, username: String): String = hex(16).also {
        val targets = presence.filterValues { p -> p.optString("server_id") == serverId && p.optString("username") == username }.keys
        commands += JSONObject().put("id", it).put("type", "remove_account").put("server_id", serverId).put("username", username)
            .put("targets", JSONArray(targets.toList()))
    }

    /** What the phone does after scanning: checks the key against approve_hash, then seals the credentials. */
    fun approve(id: String, key: String, credentials: JSONObject) {
        val pair = pairs[id] ?: fail(404, "Code inconnu.")
        if (sha(key.toByteArray()) != pair.getString("approve_hash")) fail(403, "Code refusé.")
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD("TORLANOR-pair-v1".toByteArray())
        val sealed = cipher.doFinal(credentials.toString().toByteArray(Charsets.UTF_8))
        fun text(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        pair.put("envelope", JSONObject().put("iv", text(iv)).put("tag", text(sealed.copyOfRange(sealed.size - 16, sealed.size)))
            .put("ciphertext", text(sealed.copyOfRange(0, sealed.size - 16))))
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val route = query["r"].orEmpty()
        calls += route
        val raw = exchange.requestBody.use { it.readBytes() }
        try {
            when (route) {
                "/diagnostics/download" -> return send(exchange, 200, ByteArray(query["bytes"]?.toIntOrNull()?.coerceIn(0, 32 shl 20) ?: 0), "application/octet-stream")
                "/diagnostics/upload" -> return send(exchange, 200, JSONObject().put("received", raw.size))
                "/updates/apk" -> return if (query["sha"] == sha(update)) send(exchange, 200, update, "application/vnd.android.package-archive") else send(exchange, 404, JSONObject().put("error", "Fichier introuvable."))
            }
            val body = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8))
            send(exchange, 200, answer(route, body, exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")))
        } catch (refusal: Refusal) {
            send(exchange, refusal.status, JSONObject().put("error", refusal.message))
        }
    }

    private fun client(token: String) = servers().firstOrNull { token(it.getString("id")) == token } ?: fail(401, "Session expirée.")

    private fun answer(route: String, body: JSONObject, bearer: String): Any = when (route) {
        "/api/servers" -> JSONObject().put("servers", JSONArray(servers().map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) }))
        "/api/client/connection" -> gamme(body).let { gamme ->
            JSONObject().put("server_id", gamme.getString("id")).put("server_name", gamme.getString("name"))
                .put("url", providerUrl).put("fallback_urls", JSONArray()).put("route_revision", gamme.optString("route_revision", "1"))
                .put("client_token", token(gamme.getString("id"))).put("user_agent", gamme.optString("user_agent"))
                .put("maintenance", maintenance)
        }
        "/api/maintenance" -> maintenance
        "/api/pair/create" -> {
            val id = hex(16)
            if (!body.optString("approve_hash").matches(Regex("[a-f0-9]{64}"))) fail(400, "Demande invalide.")
            val pair = JSONObject().put("id", id).put("poll_token", hex(16)).put("expires_at", System.currentTimeMillis() / 1000 + 300)
            pairs[id] = JSONObject(pair.toString()).put("approve_hash", body.getString("approve_hash"))
            pair
        }
        "/api/pair/poll" -> {
            val pair = pairs[body.optString("id")]?.takeIf { it.getString("poll_token") == body.optString("poll_token") } ?: fail(404, "Code expiré.")
            pair.optJSONObject("envelope")?.let { pairs.remove(body.optString("id")); JSONObject().put("envelope", it) } ?: JSONObject().put("pending", true)
        }
        "/api/pair/approve" -> { approve(body.getString("id"), body.getString("key"), body.getJSONObject("credentials")); JSONObject().put("ok", true) }
        "/api/options" -> JSONObject(data.getJSONObject("options").toString()).put("update", JSONObject(data.getJSONObject("update").toString())
            .put("sha256", sha(update)).put("size", update.size))
        "/api/device/commands/poll" -> JSONObject().put("commands", JSONArray(commands.filter { command ->
            fun has(name: String) = command.optJSONArray(name)?.let { ids -> (0 until ids.length()).any { ids.getString(it) == body.optString("installation_id") } } == true
            has("targets") && !has("acked")
        }.map { JSONObject(it.toString()).apply { remove("acked"); remove("targets") } }))
        "/api/device/commands/ack" -> { commands.firstOrNull { it.getString("id") == body.optString("id") }?.let { it.put("acked", (it.optJSONArray("acked") ?: JSONArray()).put(body.optString("installation_id"))) }; JSONObject().put("ok", true) }
        "/api/device/remove" -> JSONObject().put("id", queueRemoval(body.getString("server_id"), body.getString("username")))
        "/api/client/presence" -> { presence[body.optString("installation_id")] = JSONObject(body.toString()).put("server_id", client(bearer).getString("id")); JSONObject().put("ok", true) }
        "/api/client/experience/config" -> { client(bearer); JSONObject(data.getJSONObject("experience").toString()) }
        "/api/client/experience/sync" -> { client(bearer); merge(body, bearer) }
        "/api/client/experience/epg" -> { client(bearer); JSONObject().put("events", guide(body)) }
        "/api/client/sports/calendar" -> { client(bearer); JSONObject().put("events", JSONArray()) }
        "/api/client/diagnostic" -> { client(bearer); JSONObject().put("ok", true).put("id", reports.incrementAndGet()) }
        "/api/maintenance/set" -> { maintenance = JSONObject().put("active", body.optBoolean("active")).put("message", body.optString("message")); maintenance }
        "/api/services" -> JSONArray(servers().map { JSONObject().put("id", it.getString("id").toLong()).put("name", it.getString("name")) })
        "/api/report" -> {
            if (body.optString("message").isBlank()) fail(400, "Décrivez votre demande.")
            val id = (tickets.size + 1).toLong()
            tickets += JSONObject().put("id", id).put("client_key", body.optString("client_key")).put("code", hex(3).uppercase())
                .put("service", servers().firstOrNull { it.getString("id").toLong() == body.optLong("service_id") }?.getString("name") ?: "Assistance")
                .put("status", "Ouvert").put("message", body.optString("message")).let { post(it, "client", body.optString("message")) }
            JSONObject().put("id", id)
        }
        "/api/support/list" -> JSONArray(tickets.filter { it.getString("client_key") == body.optString("client_key") }.map { summary(it) })
        "/api/support/get" -> ticket(body).let { JSONObject(it.toString()).apply { remove("client_key"); remove("code") } }
        "/api/support/reply" -> {
            val ticket = ticket(body)
            if (ticket.getString("status") == "Résolu") fail(409, "Demande résolue.")
            post(ticket, "client", body.optString("message")).put("message", body.optString("message"))
            JSONObject(ticket.toString()).apply { remove("client_key"); remove("code") }
        }
        "/api/support/claim" -> {
            val ticket = tickets.firstOrNull { it.getString("code") == body.optString("code").uppercase() } ?: fail(404, "Code inconnu.")
            ticket.put("client_key", body.optString("client_key"))
            JSONObject(ticket.toString()).apply { remove("client_key"); remove("code") }
        }
        "/health" -> JSONObject().put("ok", true).put("time", System.currentTimeMillis())
        "/diagnostics/start" -> JSONObject().put("token", hex(16).also { tests += it })
        "/diagnostics/finish" -> JSONObject().put("ok", true)
        else -> fail(404, "Route inconnue.")
    }

    /** Hour-long programmes from three hours ago to nine hours ahead, titled from panel.json's guide for the channel. */
    private fun guide(body: JSONObject): JSONArray {
        val titles = data.optJSONObject("guide")?.let { it.optJSONArray(body.optString("epg_channel_id")) ?: it.optJSONArray(body.optString("stream_id")) }
            ?: return JSONArray()
        val first = System.currentTimeMillis() / 1000 / 3600 * 3600 - 3 * 3600
        return JSONArray((0 until 12).map { slot ->
            val start = first + slot * 3600L
            JSONObject().put("id", "${body.optString("stream_id")}-$start").put("start", start).put("end", start + 3600).put("title", titles.getString(slot % titles.length()))
        })
    }

    private fun message(sender: String, text: String) = JSONObject().put("sender", sender).put("message", text).put("created", System.currentTimeMillis() / 1000)
    /** Adds a message to the ticket's thread; the ticket keeps who sent the newest one and its number. */
    private fun post(ticket: JSONObject, sender: String, text: String): JSONObject {
        val thread = ticket.optJSONArray("messages") ?: JSONArray().also { ticket.put("messages", it) }
        thread.put(message(sender, text))
        return ticket.put("last_sender", sender).put("last_message_id", thread.length())
    }
    private fun summary(ticket: JSONObject) = JSONObject().put("id", ticket.getLong("id")).put("service", ticket.getString("service"))
        .put("status", ticket.getString("status")).put("message", ticket.getString("message"))
        .put("last_sender", ticket.getString("last_sender")).put("last_message_id", ticket.getLong("last_message_id"))
    private fun ticket(body: JSONObject) = tickets.firstOrNull { it.getLong("id") == body.optLong("id") && it.getString("client_key") == body.optString("client_key") }
        ?: fail(404, "Demande introuvable.")

    /** Keeps the newest record of each key across devices and sends back what differs. */
    private fun merge(body: JSONObject, bearer: String): JSONObject {
        val out = JSONObject()
        for (part in listOf("favorites", "progress")) {
            val kept = sync.getOrPut("$bearer|$part") { JSONObject() }
            val sent = body.optJSONObject(part) ?: JSONObject()
            synchronized(kept) {
                sent.keys().forEach { kept.put(it, sent.get(it)) }
                val changes = JSONObject()
                kept.keys().forEach { if (!sent.has(it)) changes.put(it, kept.get(it)) }
                out.put(part, changes)
            }
        }
        return out
    }

    /** The code that the service gives the client for a ticket, to claim it from another device. */
    fun code(id: Long): String = tickets.first { it.getLong("id") == id }.getString("code")

    /** Adds a support answer from the service, as its agent would. */
    fun answerTicket(id: Long, text: String, resolved: Boolean = false) {
        post(tickets.first { it.getLong("id") == id }, "admin", text).put("status", if (resolved) "Résolu" else "Répondu")
    }
}
