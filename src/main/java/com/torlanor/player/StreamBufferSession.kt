/*
 * Downloads a live or on-demand video stream into a local timeshift buffer and serves it back to a
 * player over a loopback HTTP server. start launches an accept thread and a single source thread.
 * The source thread fetches the URL and either follows an HLS playlist segment by segment,
 * decrypting keyed segments, or copies a raw transport stream through TsBufferParser. Each chunk
 * goes into LiveBufferStore and may fire ready once enough is buffered. Worker threads answer
 * player requests by streaming stored pieces as chunked HTTP. The volatile closed flag is checked
 * by every loop, and close cancels the active call and releases sockets, threads and the store.
 */
package com.torlanor.player

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * ready receives the session and a start position clamped into the buffered range, at most once.
 * failed receives a displayable message. Positions and bufferingMs are compared in the same unit
 * as BufferRange values.
 */
internal class StreamBufferSession(
    root: File,
    private val sourceUrl: String,
    private val agent: String,
    val live: Boolean,
    private val initialPosition: Long = 0L,
    private val ready: (StreamBufferSession, Long) -> Unit,
    private val failed: (StreamBufferSession, String) -> Unit,
    client: OkHttpClient? = null,
    private val minFree: Long = 64L * 1024 * 1024,
    private val bufferingMs: Long = 1500L,
) : Closeable {
    /**
     * The 32 hex characters name this session's buffer directory and form the required URL path
     * prefix. Stale-buffer cleanup matches exactly this shape, and requests without it get a 404.
     */
    private val token = UUID.randomUUID().toString().replace("-", "")
    private val directory = File(root, "torlanor_timeshift/$token")
    private val store = LiveBufferStore(
        directory = directory,
        live = live,
        minFreeBytes = minFree,
    )
    private val headers = TsHeaders()
    /**
     * A supplied client is extended with its settings kept; otherwise the device proxy and
     * ProviderDns are used. callTimeout 0 removes the overall limit, so a long live body is not
     * cut off. The 20 s read timeout still ends stalled reads.
     */
    private val http =
        (client?.newBuilder() ?: OkHttpClient.Builder().proxy(DeviceNetwork.proxy)
            .dns(ProviderDns))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .cookieJar(Cookies())
            .build()
    /**
     * Holds the most recent request so that close can cancel a blocking execute or body read.
     */
    private val call = AtomicReference<Call>()
    private val source = Executors.newSingleThreadExecutor()
    private val clients = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    /**
     * Three fixed threads and a queue of four allow at most seven connections at once. An eighth
     * makes execute throw, and the accept loop closes that socket.
     */
    private val workers = ThreadPoolExecutor(
        3,
        3,
        0,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(4),
    )
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    @Volatile
    var closed = false
        private set
    /**
     * Ensures ready fires at most once, whichever of append or completion gets there first.
     */
    @Volatile
    private var signalled = false

    val range: BufferRange
        get() = store.range()

    val port: Int
        get() = server.localPort

    fun position(value: Long) = store.setPlayhead(value)

    fun start() {
        // Registering first excludes this session's own directory from the cleanup below. Other
        // running sessions are protected through the shared set.
        activeDirectories += directory.absolutePath
        // Remove buffers left behind by sessions that are no longer running.
        directory.parentFile
            ?.listFiles()
            ?.filter {
                it.isDirectory && it.name.matches(Regex("[a-f0-9]{32}")) &&
                    it.absolutePath !in activeDirectories
            }
            ?.forEach { it.deleteRecursively() }
        store.setPlayhead(initialPosition)
        // When close shuts the server, accept throws and the thread ends. Any other IOException
        // just retries the accept.
        Thread({
            while (!closed) {
                try {
                    val client = server.accept()
                    // Tracked before handing off, so close can close a socket still waiting in the
                    // worker queue.
                    clients += client
                    try {
                        workers.execute { serve(client) }
                    } catch (_: RejectedExecutionException) {
                        clients -= client
                        client.close()
                    }
                } catch (_: IOException) {
                    if (closed) return@Thread
                }
            }
        }, "torlanor-buffer-http").apply {
            isDaemon = true
            start()
        }
        source.execute {
            try {
                // Only checks that the URL parses; the parsed result is not used.
                sourceUrl.toHttpUrlOrNull() ?: throw IOException("Adresse du flux invalide.")
                fetch(sourceUrl).use { first ->
                    val probe = first.peekBody(1024).string().trimStart()
                    if (probe.startsWith("#EXTM3U")) {
                        val text = read(first, 1024 * 1024).toString(Charsets.UTF_8)
                        hls(text, first.request.url.toString())
                    } else {
                        val stream = first.body?.byteStream() ?: throw IOException("Flux vide.")
                        TsBufferParser.copy(
                            input = stream,
                            headers = headers,
                            active = { !closed },
                            space = store::awaitSpace,
                            append = ::append,
                        )
                    }
                }
                // A source that ends with nothing buffered is reported through failed instead of
                // ready.
                if (store.range().length <= 0L) {
                    throw IOException("Aucun passage disponible dans le tampon.")
                }
                store.finish()
                // complete = true lets ready fire even when less than the buffering threshold
                // arrived.
                signal(complete = true)
            } catch (error: Exception) {
                // After close, errors caused by cancelled calls are swallowed without calling
                // failed.
                if (!closed) {
                    store.finish()
                    failed(
                        this,
                        if (error is IOException) {
                            error.message ?: "Réception interrompue."
                        } else {
                            "Tampon local indisponible."
                        },
                    )
                }
            }
        }
    }

    /**
     * closed is checked again after publishing the call. A close that ran before call.set could
     * not cancel this request, so the second check cancels it here.
     */
    private fun fetch(url: String): Response {
        if (closed) throw IOException("Tampon fermé.")
        val request =
            Request.Builder().url(url).header("User-Agent", NetworkIdentity.effective(agent)).build()
        val active = http.newCall(request)
        call.set(active)
        if (closed) {
            active.cancel()
            throw IOException("Tampon fermé.")
        }
        val response = active.execute()
        if (!response.isSuccessful) {
            val code = response.code
            response.close()
            throw IOException("Le fournisseur répond HTTP $code.")
        }
        return response
    }

    /**
     * Reads until end of body or close; if close interrupts, the bytes read so far are returned.
     * Exceeding maximum throws. For example, a second 16 KiB read with maximum 20000 fails.
     */
    private fun read(response: Response, maximum: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val stream = response.body?.byteStream() ?: throw IOException("Réponse vide.")
        val buffer = ByteArray(16 * 1024)
        while (!closed) {
            val count = stream.read(buffer)
            if (count < 0) break
            if (output.size() + count > maximum) {
                throw IOException("Segment trop volumineux pour le tampon.")
            }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    private fun append(data: ByteArray, duration: Long) {
        store.append(data, duration)
        signal(false)
    }

    /**
     * Defaults: required = 1500 ms, clamped to 300..20000. For on-demand with initialPosition
     * 60000, ready waits for length ≥ 1500 and end ≥ 61000. For live with end 90000, start = 90000
     * − 2000 = 88000, clamped into the range.
     */
    private fun signal(complete: Boolean) {
        if (signalled || closed) return
        val range = store.range()
        if (range.length <= 0L) return
        val required = bufferingMs.coerceIn(300L, 20_000L)
        if (!complete && range.length < required) return
        if (!live && !complete && range.end < initialPosition + 1000) return
        signalled = true
        val start = if (live) {
            range.end - maxOf(2000L, bufferingMs)
        } else {
            initialPosition
        }
        ready(this, range.clamp(start))
    }

    private fun hls(initial: String, initialUrl: String) {
        var playlistUrl = initialUrl
        var playlist = BufferHls.parse(initial, playlistUrl)
        var depth = 0
        while (playlist.variants.isNotEmpty()) {
            // depth values 0, 1 and 2 pass, so three nested variant levels resolve and a fourth
            // throws.
            if (depth++ >= 3) throw IOException("Liste de variantes incompatible.")
            val variant = BufferHls.variant(playlist) ?: throw IOException("Variante absente.")
            fetch(variant).use { response ->
                playlistUrl = response.request.url.toString()
                playlist = BufferHls.parse(
                    read(response, 1024 * 1024).toString(Charsets.UTF_8),
                    playlistUrl,
                )
            }
        }
        val seen = linkedSetOf<String>()
        val keys = linkedMapOf<String, ByteArray>()
        var lastAdvance = System.nanoTime()
        // A live stream starts near its edge instead of at the oldest listed segment.
        val initialVisible = if (live && !playlist.ended) {
            // Starts at the second-to-last segment: parts 100..105 give 104, so 104 and 105 are
            // fetched first. With no parts this yields 0.
            playlist.parts.takeLast(2).firstOrNull()?.sequence ?: 0L
        } else {
            0L
        }
        while (!closed) {
            for (part in playlist.parts) {
                if (part.sequence < initialVisible) continue
                // Sequence and URL together, so a reused sequence number with a new URL is still
                // fetched.
                val id = "${part.sequence}:${part.url}"
                if (id in seen) continue
                // Blocks until the store has room, before downloading the next segment.
                store.awaitSpace()
                val encrypted = fetch(part.url).use { read(it, TsBufferParser.MAX_CHUNK) }
                val payload = part.key?.let { address ->
                    val key = keys[address] ?: fetch(address).use { read(it, 64) }.also {
                        keys[address] = it
                        // Linked maps keep insertion order, so the oldest key is evicted once more
                        // than 16 are cached.
                        while (keys.size > 16) keys.remove(keys.keys.first())
                    }
                    BufferHls.decrypt(encrypted, key, part.iv, part.sequence)
                } ?: encrypted
                if (!TsBufferParser.validate(payload)) {
                    throw IOException("Format du flux : lecture directe nécessaire.")
                }
                // Splits the payload into 188-byte packets for the header tracker. The slicing
                // relies on the payload length being a multiple of 188.
                for (offset in payload.indices step 188) {
                    headers.accept(payload.copyOfRange(offset, offset + 188))
                }
                append(payload, part.duration)
                lastAdvance = System.nanoTime()
                seen += id
                // Bounds memory on long lives by forgetting the oldest ids past 2048.
                while (seen.size > 2048) seen.remove(seen.first())
            }
            if (playlist.ended) break
            // A non-ended playlist that adds nothing new for 30 s fails the session.
            if (System.nanoTime() - lastAdvance > 30_000_000_000L) {
                throw IOException("Le fournisseur ne renouvelle plus le direct.")
            }
            // Half the target duration: target 4 gives 2000 ms. Values are kept between 500 and
            // 3000 ms.
            Thread.sleep((playlist.target * 500L).coerceIn(500L, 3_000L))
            playlist = fetch(playlistUrl).use {
                BufferHls.parse(read(it, 1024 * 1024).toString(Charsets.UTF_8), playlistUrl)
            }
        }
    }

    /**
     * Snaps the clamped target to the start of its stored piece, so playback begins on a piece
     * boundary. This throws while no piece covers it.
     */
    fun playback(target: Long): BufferedStart {
        val range = store.range()
        val start = store.pieceAt(range.clamp(target))?.start
            ?: throw IOException("Tampon en préparation.")
        return BufferedStart(
            url = "http://127.0.0.1:${server.localPort}/$token/stream.ts?at=$start",
            position = start,
        )
    }

    private fun serve(socket: Socket) {
        try {
            socket.use { client ->
                client.soTimeout = 10_000
                client.tcpNoDelay = true
                val input = BufferedInputStream(client.inputStream)
                val head = ByteArrayOutputStream()
                var marker = 0
                var complete = false
                // The request head ends with an empty line (CR LF CR LF).
                while (head.size() < 8192) {
                    val byte = input.read()
                    if (byte < 0) return@use
                    head.write(byte)
                    // Shifting an Int keeps only the last four bytes, so the marker equals CR LF
                    // CR LF exactly at the end of the head.
                    marker = marker shl 8 or byte
                    if (head.size() >= 4 && marker == 0x0D0A0D0A) {
                        complete = true
                        break
                    }
                }
                val output = BufferedOutputStream(client.outputStream)
                val text = head.toString("US-ASCII")
                val request = text.substringBefore("\r\n").split(' ')
                val match = if (request.size == 3) {
                    val prefix = Regex.escape("/$token/stream.ts?at=")
                    // Only this session's path with 1 to 18 digits matches; 18 digits always fit a
                    // Long.
                    Regex("^$prefix([0-9]{1,18})$").matchEntire(request[1])
                } else {
                    null
                }
                if (!complete || match == null || request[0] !in setOf("GET", "HEAD")) {
                    output.write(
                        ("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close" +
                            "\r\n\r\n")
                            .toByteArray(),
                    )
                    output.flush()
                    return@use
                }
                // Chunked encoding with no length, since the buffer can keep growing during the
                // response.
                output.write(
                    ("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\n" +
                        "Transfer-Encoding: chunked\r\nCache-Control: no-store\r\n" +
                        "Accept-Ranges: none\r\nConnection: close\r\n\r\n")
                        .toByteArray(),
                )
                output.flush()
                if (request[0] == "HEAD") return@use
                // An offset outside every piece starts from sequence 0.
                var sequence = store.pieceAt(match.groupValues[1].toLongOrNull() ?: 0L)?.sequence ?: 0L
                // Cached stream headers go first so the player can decode a mid-stream start.
                writeChunk(output, headers.bytes())
                while (!closed) {
                    // A null from nextBytes ends the loop, followed by the terminating zero chunk.
                    val (piece, bytes) = store.nextBytes(sequence) ?: break
                    writeChunk(output, bytes)
                    sequence = piece.sequence + 1
                }
                // After close the connection is just closed, with no terminating chunk.
                if (!closed) {
                    output.write("0\r\n\r\n".toByteArray())
                    output.flush()
                }
            }
        } catch (_: Exception) {
            // A dropped player connection only ends this response.
        } finally {
            clients -= socket
            runCatching { socket.close() }
        }
    }

    private fun writeChunk(output: BufferedOutputStream, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // The size is written in hex: 4096 bytes gives "1000". Empty arrays are skipped because a
        // zero-size chunk would end the response.
        output.write("${bytes.size.toString(16)}\r\n".toByteArray())
        output.write(bytes)
        output.write("\r\n".toByteArray())
        output.flush()
    }

    override fun close() {
        if (closed) return
        // Set first, so every loop and error handler sees the shutdown. Cancelling the call
        // unblocks the source thread, closing the server unblocks accept, and closing the clients
        // unblocks the workers.
        closed = true
        call.getAndSet(null)?.cancel()
        server.runCatching { close() }
        clients.toList().forEach { it.runCatching { close() } }
        workers.shutdownNow()
        source.shutdownNow()
        store.close()
        activeDirectories -= directory.absolutePath
    }

    /**
     * In-memory, per-session cookie store. Saving drops expired cookies and any with the same
     * name, domain and path. The oldest entries are dropped beyond 100.
     */
    private class Cookies : CookieJar {
        private val values = mutableListOf<Cookie>()

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            values.removeAll { current ->
                current.expiresAt < System.currentTimeMillis() ||
                    cookies.any {
                        it.name == current.name &&
                            it.domain == current.domain &&
                            it.path == current.path
                    }
            }
            values += cookies
            while (values.size > 100) values.removeAt(0)
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
    }

    companion object {
        /**
         * Shared by all sessions in the process, so one session's cleanup never deletes another's
         * live directory.
         */
        private val activeDirectories =
            Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }
}
