/*
 * Stand-in for the IPTV provider behind a gamme (an outside service): the Xtream-style
 * /player_api.php (authentication, categories, live, film and series lists, series and film info,
 * EPG) and the media paths, answered from stubs/data/provider.json on 127.0.0.1. A wrong password
 * gets auth 0, as a provider answers. Media bodies are plain bytes, BYTES_PER_SECOND per second of
 * the title, which is what the engine stand-in reads, with the title's audio and subtitle tracks
 * declared in an X-Stream-Tracks header; live channels and past programmes are MPEG-TS.
 */
package standin.provider

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import standin.StreamPlayback

class ProviderStandIn(data: File = File("stubs/data/provider.json"), port: Int = 0) : AutoCloseable {
    private val data = JSONObject(data.readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16)
    /** Each request as "path user-agent", for whoever checks what the app asked for. */
    val requests = CopyOnWriteArrayList<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /** While true every request fails with 503, as a provider that cannot be reached. */
    @Volatile var down = false

    init {
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { send(exchange, 500, "{}") } }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it, "provider-stand-in").apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Sets an account's end date this many days ahead, as the provider does on a renewal. */
    fun renew(username: String, days: Long) { rows("users").first { it.getString("username") == username }.put("expires_in_days", days) }

    /** Adds a title to a list (vod_streams, series), as the provider's operator does; close() takes it out again. */
    fun add(name: String, item: JSONObject): AutoCloseable {
        list(name).put(item)
        return AutoCloseable { list(name).let { all -> (0 until all.length()).firstOrNull { all.opt(it) === item }?.let(all::remove) } }
    }

    private fun list(name: String) = data.optJSONArray(name) ?: JSONArray()
    private fun rows(name: String) = (0 until list(name).length()).map { list(name).getJSONObject(it) }

    private fun user(name: String?, password: String?) =
        rows("users").firstOrNull { it.getString("username") == name && it.getString("password") == password }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "$path ${exchange.requestHeaders.getFirst("User-Agent").orEmpty()}"
        if (down) return send(exchange, 503, "")
        if (path == "/player_api.php") return api(exchange, query(exchange))
        val parts = path.trim('/').split('/')
        val account = if (parts.size >= 4) user(parts[1], parts[2]) else null
        if (account == null) return send(exchange, 403, "")
        val id = parts[3].substringBefore('.')
        when (parts[0]) {
            "movie" -> media(exchange, data.getJSONObject("vod_info").optJSONObject(id))
            "series" -> media(exchange, episode(id))
            "live" -> live(exchange, 600)
            "timeshift" -> live(exchange, (parts.getOrNull(3)?.toIntOrNull() ?: 0) * 60)
            else -> send(exchange, 404, "")
        }
    }

    private fun episode(id: String): JSONObject? {
        val series = data.getJSONObject("series_info")
        for (key in series.keys()) for (season in series.getJSONObject(key).keys()) {
            val episodes = series.getJSONObject(key).getJSONArray(season)
            for (i in 0 until episodes.length()) if (episodes.getJSONObject(i).optString("id") == id) return episodes.getJSONObject(i)
        }
        return null
    }

    /** A title of its duration_secs: BYTES_PER_SECOND bytes a second, its tracks in X-Stream-Tracks. */
    private fun media(exchange: HttpExchange, title: JSONObject?) {
        val seconds = title?.optLong("duration_secs") ?: 0L
        if (seconds <= 0) return send(exchange, 404, "")
        val length = seconds * StreamPlayback.BYTES_PER_SECOND
        exchange.responseHeaders.add("Content-Type", "video/mp4")
        title?.optJSONArray("tracks")?.let { exchange.responseHeaders.add("X-Stream-Tracks", URLEncoder.encode(it.toString(), "UTF-8")) }
        exchange.sendResponseHeaders(200, length)
        exchange.responseBody.use { out ->
            val packet = ByteArray(188).also { it[0] = 0x47 }
            var left = length
            while (left > 0) { val n = minOf(left, 188L).toInt(); out.write(packet, 0, n); left -= n }
        }
    }

    /**
     * A live channel, or a past programme of that many seconds, as MPEG-TS: every 100 ms of stream
     * a packet carrying the PCR (a random access point each second) and four more of the same stream, sent four times faster than real time
     * so a buffer fills quickly, until the client leaves.
     */
    private fun live(exchange: HttpExchange, seconds: Int) {
        exchange.responseHeaders.add("Content-Type", "video/mp2t")
        exchange.sendResponseHeaders(200, 0)
        runCatching {
            exchange.responseBody.use { out ->
                for (tick in 0 until seconds * 10) {
                    val pcr = tick * 9_000L
                    val head = ByteArray(188) { 0xFF.toByte() }.apply {
                        this[0] = 0x47; this[1] = 0x41; this[2] = 0x00; this[3] = 0x30; this[4] = 7
                        this[5] = (if (tick % 10 == 0) 0x50 else 0x10).toByte()
                        this[6] = (pcr shr 25).toByte(); this[7] = (pcr shr 17).toByte(); this[8] = (pcr shr 9).toByte()
                        this[9] = (pcr shr 1).toByte(); this[10] = ((pcr and 1) shl 7 or 0x7E).toByte(); this[11] = 0
                    }
                    out.write(head)
                    repeat(4) { out.write(ByteArray(188).also { packet -> packet[0] = 0x47; packet[1] = 0x01; packet[3] = 0x10 }) }
                    out.flush()
                    Thread.sleep(25)
                }
            }
        }
    }

    private fun api(exchange: HttpExchange, q: Map<String, String>) {
        val account = user(q["username"], q["password"])
            ?: return send(exchange, 200, JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
        val category = q["category_id"]
        fun byCategory(name: String) = JSONArray(rows(name).filter { category == null || it.optString("category_id") == category }).toString()
        val answer = when (q["action"]) {
            null -> JSONObject().put("user_info", JSONObject()
                .put("username", account.getString("username")).put("auth", 1).put("status", account.optString("status"))
                .put("exp_date", (Instant.now().epochSecond + account.optLong("expires_in_days") * 86_400).toString())
                .put("allowed_output_formats", data.optJSONArray("allowed_output_formats")))
                .put("server_info", JSONObject().put("timezone", data.optString("timezone")).put("timestamp_now", Instant.now().epochSecond))
                .toString()
            "get_live_categories" -> list("live_categories").toString()
            "get_vod_categories" -> list("vod_categories").toString()
            "get_series_categories" -> list("series_categories").toString()
            "get_live_streams" -> byCategory("live_streams")
            "get_vod_streams" -> byCategory("vod_streams")
            "get_series" -> byCategory("series")
            "get_vod_info" -> vodInfo(q["vod_id"].orEmpty()) ?: return send(exchange, 404, "{}")
            "get_series_info" -> seriesInfo(q["series_id"].orEmpty()) ?: return send(exchange, 404, "{}")
            "get_simple_data_table" -> JSONObject().put("epg_listings", epg(q["stream_id"].orEmpty(), false)).toString()
            "get_short_epg" -> JSONObject().put("epg_listings", JSONArray(epg(q["stream_id"].orEmpty(), true).let { all ->
                (0 until all.length()).map { all.get(it) }.take(q["limit"]?.toIntOrNull() ?: 4) })).toString()
            else -> return send(exchange, 400, "{}")
        }
        send(exchange, 200, answer)
    }

    private fun vodInfo(id: String): String? {
        val stream = rows("vod_streams").firstOrNull { it.optString("stream_id") == id } ?: return null
        val info = JSONObject(data.getJSONObject("vod_info").optJSONObject(id)?.toString() ?: "{}")
            .put("name", stream.optString("name")).put("releasedate", "${stream.optString("year")}-01-01")
            .put("rating", stream.optString("rating"))
        info.optString("youtube_trailer").takeIf { it.isNotEmpty() }?.let { info.put("youtube_trailer", it) }
        return JSONObject().put("info", info).put("movie_data", JSONObject().put("stream_id", stream.getInt("stream_id"))
            .put("name", stream.optString("name")).put("category_id", stream.optString("category_id"))
            .put("container_extension", stream.optString("container_extension"))).toString()
    }

    private fun seriesInfo(id: String): String? {
        val series = rows("series").firstOrNull { it.optString("series_id") == id } ?: return null
        val seasons = data.getJSONObject("series_info").optJSONObject(id) ?: JSONObject()
        val episodes = JSONObject()
        for (season in seasons.keys()) {
            val list = seasons.getJSONArray(season)
            episodes.put(season, JSONArray((0 until list.length()).map { i ->
                val episode = list.getJSONObject(i)
                JSONObject(episode.toString()).put("season", season.toInt()).put("info", JSONObject().put("duration_secs", episode.optLong("duration_secs")))
            }))
        }
        return JSONObject().put("info", series).put("episodes", episodes)
            .put("seasons", JSONArray(seasons.keys().asSequence().map { JSONObject().put("season_number", it.toInt()) }.toList())).toString()
    }

    /** Hour-long programmes from six hours ago to twelve hours ahead, titles in base64 as providers send them. */
    private fun epg(id: String, upcoming: Boolean): JSONArray {
        val titles = data.optJSONObject("epg")?.optJSONArray(id) ?: return JSONArray()
        val archive = rows("live_streams").firstOrNull { it.optString("stream_id") == id }?.optInt("tv_archive") == 1
        val zone = ZoneId.of(data.optString("timezone", "UTC"))
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
        val now = Instant.now().epochSecond
        val first = now / 3600 * 3600 - 6 * 3600
        val out = JSONArray()
        for (slot in 0 until 18) {
            val start = first + slot * 3600L
            val end = start + 3600L
            if (upcoming && end <= now) continue
            val encoder = Base64.getEncoder()
            out.put(JSONObject().put("id", "$id$slot").put("epg_id", id)
                .put("title", encoder.encodeToString(titles.getString(slot % titles.length()).toByteArray()))
                .put("description", encoder.encodeToString("Programme ${slot + 1} de la journée.".toByteArray()))
                .put("start", format.format(Instant.ofEpochSecond(start))).put("end", format.format(Instant.ofEpochSecond(end)))
                .put("start_timestamp", start.toString()).put("stop_timestamp", end.toString())
                .put("has_archive", if (archive && end <= now) 1 else 0))
        }
        return out
    }
}
