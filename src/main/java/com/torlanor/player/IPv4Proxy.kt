/*
 * A loopback-only HTTP proxy that relays plain HTTP GET, HEAD and POST requests through an OkHttp
 * client and tunnels CONNECT requests over raw sockets, dialing upstream hosts on IPv4 addresses
 * only. An accept loop on a daemon thread pool hands each client to handle, which reads the
 * request line and headers with line and then either opens a tunnel via connect or rebuilds the
 * request in forward. Open sockets and in-flight calls are kept in concurrent sets so close can
 * cancel and close them all. A semaphore caps concurrent clients at 16, and callers read port
 * after construction.
 */
package com.torlanor.player

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import okio.BufferedSink

// Local HTTP proxy that reaches upstream hosts over IPv4 only.
internal class IPv4Proxy(
    private val lookup: (String) -> List<InetAddress> = { ProviderDns.lookup(it) }
) : Closeable {
    // Volatile so the accept loop and worker threads see a close made on another thread.
    @Volatile private var closed = false
    // Port 0 picks an ephemeral port with a backlog of 16, and the socket is bound to the IPv4
    // loopback address only.
    private val listener = ServerSocket(0, 16, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
    // Holds both accepted clients and upstream sockets, so close can force-close them and unblock
    // threads stuck in reads or connects.
    private val sockets = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    // One permit per active client, taken in the accept loop and always returned in the worker's
    // finally block.
    private val slots = Semaphore(16)
    private val calls = Collections.newSetFromMap(ConcurrentHashMap<Call, Boolean>())
    private val http by lazy {
        // NO_PROXY bypasses any system proxy. The DNS wrapper drops IPv6 results and fails when
        // none remain, and with redirects off, 3xx responses reach the client unchanged.
        OkHttpClient.Builder().proxy(Proxy.NO_PROXY).dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                this@IPv4Proxy.lookup(hostname).filterIsInstance<Inet4Address>()
                    .ifEmpty { throw UnknownHostException("IPv4 unavailable") }
        }).connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build()
    }
    // Daemon threads keep the pool from holding the JVM open. A cached pool gives each client, and
    // each CONNECT upload direction, its own thread.
    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "").apply { isDaemon = true } }
    init {
        // Accept loop; connections beyond the available slots are closed right away.
        workers.execute {
            while (!closed) {
                // Once the listener is closed, accept throws and the loop ends.
                val client = try { listener.accept() } catch (_: Exception) { break }
                // Closed is checked again because close may run while accept is blocked.
                if (closed || !slots.tryAcquire()) { client.close(); continue }
                sockets.add(client)
                workers.execute {
                    try { handle(client) } catch (_: Exception) { } finally { sockets.remove(client); runCatching { client.close() }; slots.release() }
                }
            }
        }
    }

    val port: Int get() = listener.localPort

    // Reads one byte at a time up to LF, so no bytes past the line are consumed, and strips a
    // trailing CR, turning "GET / HTTP/1.1\r\n" into "GET / HTTP/1.1". ISO-8859-1 maps each byte
    // to one char, and an EOF before LF throws.
    private fun line(input: BufferedInputStream): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val value = input.read(); if (value < 0) throw EOFException()
            if (value == '\n'.code) return bytes.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
            if (bytes.size() >= 8192) throw IOException("Header too long"); bytes.write(value)
        }
    }
    // Write failures are swallowed, because the caller's finally closes the socket anyway.
    private fun error(client: Socket, code: Int) = runCatching {
        client.getOutputStream().write("HTTP/1.1 $code Connection unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
    }
    // Tries each IPv4 address in order with a 10-second timeout and returns the first socket that
    // connects. Otherwise it rethrows the last failure, or UnknownHostException when there was no
    // IPv4 address at all.
    private fun connect(host: String, port: Int): Socket {
        if (port !in 1..65535 || ':' in host) throw UnknownHostException("IPv4 required")
        var last: Exception? = null
        for (address in lookup(host).filterIsInstance<Inet4Address>()) {
            if (closed) throw IOException("Closed")
            // Each socket is registered before connecting, so close can abort a pending connect.
            val socket = Socket(); sockets.add(socket)
            try { socket.connect(InetSocketAddress(address, port), 10000); socket.tcpNoDelay = true; return socket } catch (e: Exception) { last = e; sockets.remove(socket); socket.close() }
        }
        throw last ?: UnknownHostException("IPv4 unavailable")
    }

    private fun handle(client: Socket) {
        if (!client.inetAddress.isLoopbackAddress) { error(client, 403); return }
        // The 10-second timeout bounds how long a client may take to send its headers.
        client.soTimeout = 10000; client.tcpNoDelay = true
        val input = BufferedInputStream(client.getInputStream())
        val parts = line(input).split(' ')
        // A valid request line has exactly three space-separated tokens, such as "CONNECT
        // example.com:443 HTTP/1.1".
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) { error(client, 400); return }
        val headers = mutableListOf<Pair<String, String>>(); var size = 0
        while (true) {
            val raw = line(input); if (raw.isEmpty()) break
            // Header size counts characters without CRLF, and a total above 32768 is answered with
            // 431.
            size += raw.length; if (size > 32768) { error(client, 431); return }
            // A line with no colon yields an empty name and is rejected.
            val name = raw.substringBefore(':', "")
            if (name.length < 1) { error(client, 400); return }
            headers.add(name to raw.substringAfter(':').trim())
        }
        // Browser-originated requests are refused.
        if (headers.any { it.first.equals("Origin", true) }) { error(client, 403); return }
        val connect = parts[0] == "CONNECT"
        if (!connect && parts[0] !in setOf("GET", "HEAD", "POST")) { error(client, 405); return }
        val url = if (connect) "http://${parts[1]}" else parts[1]
        val cast = url.toHttpUrlOrNull()
        // A non-CONNECT request must use an absolute http URL. https URLs and URLs with userinfo
        // are rejected.
        if (cast == null || cast.scheme != "http" || cast.username.isNotEmpty() || cast.password.isNotEmpty() || (!connect && !parts[1].startsWith("http://", true))) { error(client, 400); return }
        // HttpUrl reports 80 for an http URL with no port, so "CONNECT example.com" becomes port
        // 443, while "CONNECT example.com:80" stays on 80.
        val port = if (connect && cast.port == 80 && ':' !in parts[1]) 443 else cast.port
        // Requests looping back to this proxy are refused.
        if (cast.host.isEmpty() && port == this.port) { error(client, 403); return }
        if (!connect) { forward(client, input, parts[0], cast, headers); return }
        val upstream = try { connect(cast.host, port) } catch (_: Exception) { error(client, 502); return }
        try {
            val output = client.getOutputStream(); val remote = upstream.getOutputStream()
            // The 200 line goes out before any relaying, and the timeout is then cleared so idle
            // tunnels stay open.
            output.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray(Charsets.US_ASCII)); output.flush()
            client.soTimeout = 0
            val done = CountDownLatch(1)
            // Uploads read from the same buffered stream, so bytes already buffered after the
            // headers are not lost. Shutting down output passes the client's EOF upstream.
            workers.execute { try { input.copyTo(remote, 32768); runCatching { upstream.shutdownOutput() } } catch (_: Exception) { } finally { done.countDown() } }
            // Downloads run on this thread. When the upstream ends, closing both sockets also
            // stops the upload copy, which is given up to 2 seconds to finish.
            try { upstream.getInputStream().copyTo(output, 32768); output.flush() }
            finally { client.close(); upstream.close(); done.await(2, TimeUnit.SECONDS) }
        } finally { sockets.remove(upstream); runCatching { upstream.close() } }
    }

    private fun forward(client: Socket, input: BufferedInputStream, method: String, url: okhttp3.HttpUrl, headers: List<Pair<String, String>>) {
        // A colon in the host marks an IPv6 literal, which this proxy cannot dial.
        if (':' in url.host) { error(client, 502); return }
        // A missing or unparsable Content-Length becomes null and is treated as an empty body.
        val length = headers.firstOrNull { it.first.equals("Content-Length", true) }?.second?.toLongOrNull()
        val chunked = headers.any { it.first.equals("Transfer-Encoding", true) && it.second.equals("chunked", true) }
        // The interim 100 is sent at once because OkHttp reads the body only later, while sending
        // the request.
        if (headers.any { it.first.equals("Expect", true) && it.second.equals("100-continue", true) }) {
            client.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.US_ASCII))
        }
        // Only POST bodies are read; any body sent with GET or HEAD is left unread.
        val body = if (method != "POST") null else object : RequestBody() {
            override fun contentType() = null
            // Returning -1 marks the length as unknown, so OkHttp sends the body upstream chunked.
            override fun contentLength() = if (chunked) -1L else length ?: 0L
            // Copies exactly count bytes, throwing EOFException if the client stops early.
            private fun copy(source: BufferedInputStream, sink: BufferedSink, count: Long) {
                val buffer = ByteArray(32768); var left = count
                while (left > 0) {
                    val size = source.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt()); if (size < 0) throw EOFException()
                    sink.write(buffer, 0, size); left -= size
                }
            }
            override fun writeTo(sink: BufferedSink) {
                if (!chunked) return copy(input, sink, length ?: 0L)
                // Decodes the chunked request body and streams its payload.
                while (true) {
                    // Chunk sizes are hex with extensions after ';' ignored, so "1a;ext=1" gives
                    // 26 bytes.
                    val size = line(input).substringBefore(';').trim().toLongOrNull(16) ?: throw IOException("Invalid chunk")
                    if (size < 0) throw IOException("Invalid chunk")
                    // A zero-size chunk ends the body, and trailer lines are read and discarded up
                    // to the blank line.
                    if (size == 0L) { while (line(input).isNotEmpty()) Unit; return }
                    // The CRLF after each chunk's data must read as an empty line.
                    copy(input, sink, size); if (line(input).isNotEmpty()) throw IOException("Invalid chunk")
                }
            }
        }
        // Hop-by-hop headers, plus any header named in Connection, are dropped. Host and framing
        // headers are left for OkHttp to set from the URL and the body.
        val unsafe = headers.filter { it.first.equals("Connection", true) }
            .flatMap { it.second.split(',') }.mapTo(mutableSetOf()) { it.trim().lowercase() } + setOf("host", "connection", "proxy-connection", "proxy-authorization", "proxy-authenticate", "keep-alive", "transfer-encoding", "trailer", "", "upgrade", "expect", "content-length")
        val request = Request.Builder().url(url).method(method, body).apply { headers.forEach { if (it.first.lowercase() !in unsafe) addHeader(it.first, it.second) } }.build()
        // The call is tracked so close can cancel it.
        val call = http.newCall(request); calls.add(call)
        // Once the status line has been written, a later failure can no longer become a 502, and
        // the connection simply closes.
        var sent = false
        try {
            call.execute().use { response ->
                val output = client.getOutputStream()
                val text = StringBuilder("HTTP/1.1 ${response.code} ${response.message}\r\n")
                // OkHttp has already removed chunked framing, so transfer headers are stripped.
                // The appended Connection: close lets a body without Content-Length end when the
                // socket closes.
                val remove = setOf("connection", "proxy-connection", "proxy-authenticate", "keep-alive", "transfer-encoding", "trailer", "", "upgrade") + response.headers("Connection").flatMap { it.split(',') }.mapTo(mutableSetOf()) { it.trim().lowercase() }
                response.headers.forEach { if (it.first.lowercase() !in remove) text.append(it.first).append(": ").append(it.second).append("\r\n") }
                text.append("Connection: close\r\n\r\n"); output.write(text.toString().toByteArray(Charsets.ISO_8859_1)); sent = true; client.soTimeout = 0
                if (method != "HEAD") response.body?.byteStream()?.copyTo(output, 32768); output.flush()
            }
        } catch (_: Exception) { if (!sent) error(client, 502) } finally { calls.remove(call); call.cancel() }
    }

    override fun close() {
        if (closed) return; closed = true
        // Closing the listener ends the accept loop, and cancelling calls and closing sockets
        // unblocks workers before the pools are shut down.
        listener.close(); calls.toList().forEach(Call::cancel); sockets.toList().forEach { runCatching { it.close() } }
        http.connectionPool.evictAll(); http.dispatcher.executorService.shutdown(); workers.shutdownNow()
    }
}
