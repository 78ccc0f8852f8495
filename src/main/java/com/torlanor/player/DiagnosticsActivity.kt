/*
 * Runs a connectivity test on a background thread and shows each result in a column of labels
 * built in onCreate. startTest queues one job on the single-thread worker. That job looks up the
 * public IPv4 on a separate pool, asks RIPEstat which networks announce it, times five health
 * requests, opens a diagnostic session for a token, then measures download and upload against
 * backend endpoints. Every request goes through connect, which records the connection in a shared
 * set so stopTest and onDestroy can disconnect it from the UI thread. The cancelled flag and the
 * destroyed field make the job's check calls throw, and UI writes go through update, which drops
 * them once the activity is destroyed.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONObject

/** Connectivity diagnostics screen: public IPs, IP network, latency and throughput. */
class DiagnosticsActivity : Activity() {

    /**
     * Runs the test job; with one thread, jobs run one after another, and startTest's running flag
     * keeps a second one from being queued.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /** Public-IP lookups run on their own pool, in parallel with the worker. */
    private val addresses = Executors.newFixedThreadPool(2)
    /**
     * Set by stopTest and onDestroy, cleared at each startTest; it is read on worker and lookup
     * threads, hence atomic.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Holds each connection from connect until close removes it; it is synchronized because the
     * job adds and removes entries while the UI thread iterates it to disconnect them.
     */
    private val connections = Collections.synchronizedSet(
        mutableSetOf<HttpURLConnection>()
    )
    /**
     * Once true, update drops UI writes and check aborts the job.
     */
    private var destroyed = false

    private lateinit var status: TextView
    private lateinit var network: TextView
    private lateinit var ipv4: TextView
    private lateinit var ipv6: TextView
    private lateinit var isp: TextView
    private lateinit var ping: TextView
    private lateinit var download: TextView
    private lateinit var upload: TextView
    private lateinit var launch: Button
    private lateinit var cancel: Button
    /**
     * Read and written only on the UI thread: set in startTest, cleared by the job's final update.
     */
    private var running = false

    private fun label(text: String, size: Float = 16f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, 12, 0, 12)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceUi.preferLandscape(this)
        val scroll = ScrollView(this)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 40, 24, 20)
            setBackgroundColor(TvStyle.BG)
        }
        scroll.addView(page)
        setContentView(scroll)
        page.addView(label("Test de connexion", 25f))
        page.addView(Button(this).apply {
            text = "← Retour"
            setOnClickListener { finish() }
        })
        // Download reads at most two 16 MiB responses and upload sends at most 256 KiB + 1 MiB + 4
        // MiB, so about 37.25 MiB of payload, within the 40 MiB stated.
        page.addView(label(
            "Le test utilise jusqu’à 40 Mio de données. Le débit et la latence sont " +
                "mesurés vers votre serveur TORLANOR. Les IP publiques sont détectées par " +
                "ipify et le réseau associé par RIPEstat. Les résultats peuvent varier " +
                "selon le Wi-Fi, le réseau mobile ou un VPN.",
            13f,
        ))
        status = label("Prêt à lancer le test.")
        network = label(networkState())
        ipv4 = label("IPv4 publique : —")
        ipv6 = label("IPv6 publique : —")
        isp = label("Fournisseur / réseau IP : —")
        ping = label("Latence HTTP : —")
        download = label("Débit descendant : —")
        upload = label("Débit montant : —")
        listOf(status, network, ipv4, ipv6, isp, ping, download, upload)
            .forEach(page::addView)
        launch = Button(this).apply {
            text = "Lancer le test"
            setOnClickListener { startTest() }
        }
        cancel = Button(this).apply {
            text = "Annuler le test"
            // Enabled by startTest and disabled again when the job ends.
            isEnabled = false
            setOnClickListener { stopTest() }
        }
        page.addView(launch)
        page.addView(cancel)
    }

    @Suppress("DEPRECATION")
    private fun networkState(): String {
        // Only the network DeviceServices.network returns is inspected; null capabilities mean no
        // connection.
        val manager = DeviceServices.get(this, ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(DeviceServices.network(manager))
            ?: return "État : aucune connexion réseau détectée"
        // The first matching transport wins, so a network reporting both VPN and Wi-Fi is shown as
        // VPN.
        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Réseau mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Autre réseau"
        }
        val validated = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            "Accès Internet validé par Android"
        else "Accès Internet non confirmé par Android"
        return "Réseau : $type · $validated"
    }

    /**
     * The destroyed test runs when the posted lambda runs, so writes queued before onDestroy but
     * run after it are dropped.
     */
    private fun update(fn: () -> Unit) = runOnUiThread { if (!destroyed) fn() }

    private fun check() {
        // Interruption comes from shutdownNow or Future.cancel(true). Throwing
        // CancellationException lets startTest tell cancellation apart from a failed measurement.
        if (cancelled.get() || destroyed || Thread.currentThread().isInterrupted)
            throw CancellationException()
    }

    private fun connect(
        url: String,
        method: String = "GET",
        token: String = "",
    ): HttpURLConnection {
        // Checked before each request so a cancelled job opens no new connection.
        check()
        return DeviceNetwork.open(URL(url)).apply {
            requestMethod = method
            connectTimeout = 6000
            readTimeout = 12000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
            // Asks the server not to compress, so the bytes read match the payload size used for
            // throughput.
            setRequestProperty("Accept-Encoding", "identity")
            if (token.isNotEmpty()) setRequestProperty("X-TORLANOR-Diagnostic", token)
            // Registered before any use so stopTest can cut it; callers must pass it to close or
            // it stays in the set.
            connections.add(this)
        }
    }

    private fun close(c: HttpURLConnection) {
        // Removed before disconnecting, so a concurrent stopTest never sees a closed connection.
        connections.remove(c)
        c.disconnect()
    }

    private fun json(url: String, body: JSONObject? = null, token: String = ""): JSONObject {
        // A body turns the request into a POST. The connection is closed in finally whatever
        // happens.
        val c = connect(url, if (body == null) "GET" else "POST", token)
        try {
            body?.let {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            // For status 400 and above the error stream is read, and its "error" field becomes the
            // exception message. A null stream yields "{}", and a non-JSON body makes the
            // JSONObject constructor throw.
            val content = (if (code < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = JSONObject(content)
            if (code >= 400) throw Exception(json.optString("error", "Service indisponible"))
            return json
        } finally {
            close(c)
        }
    }

    /** Fetches the public address and checks that it looks like the requested family (4 or 6). */
    private fun detectIp(url: String, family: Int): String {
        val value = json(url).optString("ip")
        val valid = if (family == 4)
            value.matches(Regex("[0-9.]{7,15}"))
        else
            ':' in value && value.matches(Regex("[0-9a-fA-F:]{3,45}"))
        if (!valid) throw Exception("Adresse non fournie")
        return value
    }

    private fun operator(ip: String): String {
        // A blank address returns at once with no request.
        if (ip.isBlank()) return "Non déterminé (IP publique non détectée)"

        fun holder(value: JSONObject): String =
            value.optString("holder").ifBlank { "AS${value.optString("asn")}" }

        // The address is URL-encoded because an IPv6 value contains colons.
        val pfx = json(
            "https://stat.ripe.net/data/prefix-overview/data.json?" +
                "resource=${URLEncoder.encode(ip, "UTF-8")}"
        ).optJSONObject("data") ?: return "Non déterminé"
        val asns = pfx.optJSONArray("asns") ?: return "Non déterminé"
        val info = (0 until asns.length()).map { index -> asns.getJSONObject(index) }
        // Names are deduplicated, so two entries with the same holder yield one name. Entries with
        // a blank holder fall back to "AS" plus the asn field.
        return info.map(::holder).distinct().joinToString(" / ").ifBlank { "Non déterminé" }
    }

    private fun startTest() {
        // Runs on the UI thread from the button. Labels are reset before the job is queued so that
        // results from an earlier run never remain.
        if (running) return
        running = true
        cancelled.set(false)
        launch.isEnabled = false
        cancel.isEnabled = true
        status.text = "Test en cours…"
        network.text = networkState()
        ipv4.text = "IPv4 publique : recherche…"
        ipv6.text = "IPv6 publique : recherche…"
        isp.text = "Fournisseur / réseau IP : recherche…"
        ping.text = "Latence HTTP : en attente"
        download.text = "Débit descendant : en attente"
        upload.text = "Débit montant : en attente"
        worker.execute {
            var token = ""
            // Requests go to BackendClient.endpoint. This string is only tested for "CONFIGURER"
            // further down.
            val backend = "https://service.example/tv/index.php".trimEnd('/')
            val startedIpv4 = addresses.submit(Callable {
                // Any failure becomes "", so this future never completes exceptionally.
                runCatching { detectIp("https://api.ipify.org?format=json", 4) }.getOrDefault("")
            })
            // No IPv6 lookup is made; the result stays blank.
            val startedIpv6 = addresses.submit(Callable { "" })
            try {
                // A 20-second wait; a timeout also yields "", and the lookup is cancelled in
                // finally.
                val v4 = runCatching { startedIpv4.get(20, TimeUnit.SECONDS) }.getOrDefault("")
                check()
                update {
                    ipv4.text = "IPv4 publique : " + v4.ifBlank {
                        "Non détectée (service inaccessible ou absence d’IPv4)"
                    }
                }
                val v6 = runCatching { startedIpv6.get(20, TimeUnit.SECONDS) }.getOrDefault("")
                check()
                update {
                    ipv6.text = "IPv6 publique : " + v6.ifBlank {
                        "Non utilisée (mode IPv4 automatique)"
                    }
                }
                // IPv4 is preferred; with both blank, operator returns its fallback without a
                // request. A failed lookup shows "Indisponible actuellement".
                val operatorResult = runCatching { operator(v4.ifBlank { v6 }) }
                    .getOrDefault("Indisponible actuellement")
                check()
                update { isp.text = "Fournisseur / réseau IP : $operatorResult" }
                // The constant above does not contain that word, so the job goes on to the
                // measurements.
                if ("CONFIGURER" in backend) {
                    update {
                        status.text = "Informations réseau obtenues. Configurez le backend pour mesurer les débits et la latence."
                    }
                    // Returning from the lambda still runs the finally block, which resets the
                    // buttons.
                    return@execute
                }
                update { status.text = "Mesure de la latence vers votre serveur…" }
                val samples = mutableListOf<Double>()
                var failed = 0
                // Five sequential requests. A failure calls check before counting, so a connection
                // cut by stopTest ends as a cancellation, not a failure.
                repeat(5) {
                    check()
                    val start = SystemClock.elapsedRealtimeNanos()
                    try {
                        json(BackendClient.endpoint("/health"))
                        // Nanoseconds to milliseconds, e.g. 45,000,000 ns gives 45.0 ms.
                        samples += (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0
                    } catch (ignored: Exception) {
                        check()
                        failed++
                    }
                }
                if (samples.isEmpty()) {
                    throw Exception("Le serveur TORLANOR est injoignable. L’accès Internet peut néanmoins fonctionner.")
                }
                val avg = samples.average()
                // Mean absolute difference of consecutive samples: 40, 50, 45 ms give differences
                // 10 and 5, so 7.5 ms.
                val jitter = if (samples.size <= 1) 0.0 else
                    samples.zipWithNext { a, b -> abs(a - b) }.average()
                update {
                    ping.text = String.format(
                        Locale.FRANCE,
                        "Latence HTTP : %.0f ms · Variation : %.0f ms · %d/5 requêtes en échec",
                        avg,
                        jitter,
                        failed,
                    )
                }
                // getString throws if the reply has no token, which ends the test through the
                // generic catch with no finish call.
                token = json(
                    BackendClient.endpoint("/diagnostics/start"),
                    JSONObject(),
                ).getString("token")
                update { status.text = "Mesure du débit descendant…" }
                val down = measureDownload(token)
                check()
                update { download.text = String.format(Locale.FRANCE, "Débit descendant : %.2f Mbit/s", down) }
                update { status.text = "Mesure du débit montant…" }
                val up = measureUpload(token)
                check()
                update { upload.text = String.format(Locale.FRANCE, "Débit montant : %.2f Mbit/s", up) }
                // Checked in order: any failed health request outranks low download, which
                // outranks average latency above 200 ms.
                val quality = when {
                    failed > 0 -> "Connexion instable vers le serveur (requêtes en échec)"
                    down < 5.0 -> "Débit faible vers le serveur"
                    avg > 200 -> "Latence élevée vers le serveur"
                    else -> "Connexion utilisable vers le serveur"
                }
                update { status.text = "Test terminé · $quality"; network.text = networkState() }
            } catch (ignored: CancellationException) {
                update { status.text = "Test annulé." }
            } catch (e: Exception) {
                update {
                    // An I/O error caused by stopTest disconnecting a socket arrives here and is
                    // reported as a cancellation.
                    status.text = if (cancelled.get()) {
                        "Test annulé."
                    } else {
                        e.message ?: "Test incomplet. Vérifiez votre réseau et réessayez."
                    }
                }
            } finally {
                // Interrupts lookups still running.
                startedIpv4.cancel(true)
                startedIpv6.cancel(true)
                // The session is closed only if it was opened and the test was not cancelled; its
                // result and errors are ignored.
                if (token.isNotEmpty() && !cancelled.get()) {
                    runCatching {
                        json(BackendClient.endpoint("/diagnostics/finish"), JSONObject(), token)
                    }
                }
                // Goes through update, so after onDestroy the reset is skipped.
                update { running = false; launch.isEnabled = true; cancel.isEnabled = false }
            }
        }
    }

    private fun measureDownload(token: String): Double {
        // Up to two requests of 16,777,216 bytes. A second pass starts only if the first ended
        // within 2 seconds, and reading stops once 8 seconds have passed since start.
        val start = SystemClock.elapsedRealtimeNanos()
        var bytes = 0L
        val buffer = ByteArray(65536)
        for (pass in 0 until 2) {
            check()
            val c = connect(
                BackendClient.endpoint(
                    "/diagnostics/download?bytes=16777216&nonce=${System.nanoTime()}"
                ),
                token = token,
            )
            try {
                if (c.responseCode != 200) throw Exception("Mesure descendante indisponible.")
                c.inputStream.use { input ->
                    while (true) {
                        check()
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes += read
                        if (SystemClock.elapsedRealtimeNanos() - start > 8_000_000_000L) break
                    }
                }
            } finally {
                close(c)
            }
            // Measured from the first request, so a slow first pass skips the second.
            if (SystemClock.elapsedRealtimeNanos() - start >= 2_000_000_000L) break
        }
        if (bytes == 0L) throw Exception("Aucune donnée reçue.")
        // bytes*8 bits over ns/1e9 seconds, divided by 1e6: 16,777,216 bytes in 4e9 ns gives
        // 16,777,216 × 8000 / 4e9 ≈ 33.55 Mbit/s. The clamp avoids division by zero.
        return bytes * 8000.0 / (SystemClock.elapsedRealtimeNanos() - start).coerceAtLeast(1L)
    }

    private fun measureUpload(token: String): Double {
        // One random 64 KiB chunk is reused for every write.
        val chunk = ByteArray(65536).also { SecureRandom().nextBytes(it) }
        var bytes = 0L
        val start = SystemClock.elapsedRealtimeNanos()
        // Posts 256 KiB, 1 MiB and 4 MiB in turn, stopping after any round that ends 2 seconds or
        // more after start. Elapsed time includes waiting for each response.
        for (target in listOf(256 * 1024, 1024 * 1024, 4 * 1024 * 1024)) {
            check()
            val c = connect(BackendClient.endpoint("/diagnostics/upload"), "POST", token)
            try {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/octet-stream")
                // Declares the exact length, so the body is streamed rather than buffered whole.
                c.setFixedLengthStreamingMode(target)
                c.outputStream.use { output ->
                    var remaining = target
                    while (remaining > 0) {
                        check()
                        // 256 KiB is sent as four full 65,536-byte chunks; the last chunk is
                        // shorter only when target is not a multiple.
                        val next = minOf(chunk.size, remaining)
                        output.write(chunk, 0, next)
                        remaining -= next
                    }
                }
                if (c.responseCode != 200) throw Exception("Mesure montante indisponible.")
                val received = JSONObject(
                    c.inputStream.bufferedReader().use { it.readText() }
                ).optInt("received")
                // The server must report exactly the bytes sent; otherwise the measurement fails.
                if (received != target) throw Exception("Transfert montant incomplet.")
                bytes += received
            } finally {
                close(c)
            }
            if (SystemClock.elapsedRealtimeNanos() - start >= 2_000_000_000L) break
        }
        return bytes * 8000.0 / (SystemClock.elapsedRealtimeNanos() - start).coerceAtLeast(1L)
    }

    private fun stopTest() {
        // The flag is set before disconnecting, so a failure caused by the disconnect is reported
        // as a cancellation. The copy is made under the set's lock because iterating a
        // synchronized set needs it.
        cancelled.set(true)
        synchronized(connections) { connections.toList().forEach(HttpURLConnection::disconnect) }
        status.text = "Annulation…"
    }

    override fun onDestroy() {
        // Set first so updates already posted are dropped. shutdownNow then interrupts the job and
        // the lookups, which check turns into a CancellationException.
        destroyed = true
        cancelled.set(true)
        synchronized(connections) { connections.toList().forEach(HttpURLConnection::disconnect) }
        worker.shutdownNow()
        addresses.shutdownNow()
        super.onDestroy()
    }
}
