/*
 * Fetches provider URLs through one shared OkHttp client, either buffering the whole body as text
 * or passing a counting character reader to a callback. Both paths go through exchange, which
 * validates the URL, picks timeouts, runs the call and maps every failure to a BackendError. An
 * optional connection callback first receives an HttpURLConnection whose disconnect cancels the
 * call, then null once the exchange ends. Cookies from responses are kept in a shared jar and sent
 * on later matching requests.
 */
package com.torlanor.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class ProviderHttp(client: OkHttpClient? = null) {
    /**
     * Thrown by the network interceptor on an HTTPS-to-HTTP hop and mapped to a 502 in exchange.
     */
    private class Downgrade : IOException()
    /**
     * Per-call tag whose flag records whether any hop so far used HTTPS, and which is updated
     * across redirects.
     */
    private class UpgradeGuard(var secure: Boolean)
    /**
     * Lets callers abort through the HttpURLConnection API: connect does nothing, while disconnect
     * sets stopped and cancels the OkHttp call, so exchange can report 499 instead of a timeout.
     */
    private class Cancellation(url: URL, private val call: Call) : HttpURLConnection(url) {
        override fun connect() = Unit
        @Volatile var stopped = false
        override fun disconnect() { stopped = true; call.cancel() }
        override fun usingProxy() = false
    }

    // Session cookies shared across provider requests, at most 200 kept.
    private val cookies = mutableListOf<Cookie>()
    /**
     * Both methods synchronize on the jar, so concurrent calls never touch the list at the same
     * moment.
     */
    private val jar = object : CookieJar {
        @Synchronized
        override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) {
            val now = System.currentTimeMillis()
            // Expired cookies, and any stored cookie with the same name, domain and path as an
            // incoming one, are dropped, so a new value replaces the old.
            cookies.removeAll { old ->
                old.expiresAt < now || values.any {
                    it.name == old.name && it.domain == old.domain && it.path == old.path
                }
            }
            cookies.addAll(values)
            // Trims the oldest entries first: with 205 cookies, indices 0 to 4 are removed,
            // keeping the last 200 added.
            if (cookies.size > 200) cookies.subList(0, cookies.size - 200).clear()
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            return cookies.filter { it.expiresAt > now && it.matches(url) }
        }
    }

    /**
     * A supplied client keeps its own DNS and timeouts, and only the default builder sets
     * ProviderDns, a 10 s connect, a 120 s read and a 135 s call timeout. Proxy, redirects, retry,
     * jar and interceptor apply in both cases.
     */
    private val http = (client?.newBuilder() ?: OkHttpClient.Builder()
        .dns(ProviderDns)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(45 + 90, TimeUnit.SECONDS))
        .proxy(DeviceNetwork.proxy)
            .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .cookieJar(jar)
        // Rejects any redirect from HTTPS back to plain HTTP.
        .addNetworkInterceptor { chain ->
            chain.request().tag(UpgradeGuard::class.java)?.let { guard ->
                if (guard.secure && !chain.request().url.isHttps) throw Downgrade()
                // After one HTTPS hop, later hops of the same call must stay HTTPS, though a call
                // that starts on HTTP may still upgrade.
                if (chain.request().url.isHttps) guard.secure = true
            }
            chain.proceed(chain.request())
        }
        .build()

    fun read(
        url: String, agent: String, catalog: Boolean,
        connection: ((HttpURLConnection?) -> Unit)?
    ): String = exchange(url, agent, catalog, connection) { body ->
        val limit = if (catalog) 64L * 1024 * 1024 else 16L * 1024 * 1024
        val output = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Catalog bodies may reach 64 MiB and others 16 MiB, and a chunk that would cross
                // the limit aborts with 413 before it is written.
                if (output.size() + read > limit) throw BackendError(413, "Catalogue trop volumineux. Ouvrez un dossier.")
                output.write(buffer, 0, read)
            }
        }
        // A leading byte order mark and surrounding whitespace are removed, and a body left empty
        // becomes a 502.
        output.toString("UTF-8").removePrefix("\uFEFF").trim().takeIf(String::isNotEmpty)
            ?: throw BackendError(502, "Réponse vide du fournisseur.")
    }

    /**
     * Runs with catalog timeouts, and its size is capped by CountingReader in characters rather
     * than by bytes as in read.
     */
    fun stream(
        url: String, agent: String, connection: ((HttpURLConnection?) -> Unit)?,
        consume: (Reader) -> Unit
    ) = exchange(url, agent, true, connection) { body ->
        body.charStream().use { raw -> consume(CountingReader(raw)) }
    }

    private fun <T> exchange(
        url: String, agent: String, catalog: Boolean,
        connection: ((HttpURLConnection?) -> Unit)?, consume: (ResponseBody) -> T
    ): T {
        val parsed = url.toHttpUrlOrNull() ?: throw BackendError(400, "Adresse du fournisseur invalide.")
        // URLs that embed a user name or password are rejected with the same 400 as an unparsable
        // address.
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) {
            throw BackendError(400, "Adresse du fournisseur invalide.")
        }
        val request = Request.Builder()
            .url(parsed)
            .tag(UpgradeGuard::class.java, UpgradeGuard(parsed.isHttps))
            .header("User-Agent", NetworkIdentity.effective(agent))
            .header("Accept", "application/json")
            .build()
        val client = if (catalog) http else {
            // Non-catalog requests use shorter read and call timeouts.
            http.newBuilder().readTimeout(30, TimeUnit.SECONDS).callTimeout(40, TimeUnit.SECONDS).build()
        }
        val call = client.newCall(request)
        val cancellation = Cancellation(parsed.toUrl(), call)
        return runCatching {
            // The handle is passed over before execute, so the caller can abort a call that is
            // still connecting.
            connection?.invoke(cancellation)
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // peekBody reads at most 8 KiB without consuming the body, giving
                    // ProviderFailures enough text to inspect.
                    throw ProviderFailures.error(response.code, response.peekBody(8 * 1024).string())
                }
                consume(response.body ?: throw BackendError(502, "Réponse vide du fournisseur."))
            }
        }.getOrElse { failure ->
            val mapped = when (failure) {
                is BackendError -> failure
                is Downgrade -> BackendError(502, "Le fournisseur redirige HTTPS vers HTTP. Vérifiez son adresse finale.")
                is UnknownHostException -> BackendError(503, "Adresse IPv4 du fournisseur introuvable depuis cet appareil (DNS).")
                is SSLException -> BackendError(495, "Le certificat HTTPS du fournisseur n’est pas valide.")
                is SocketTimeoutException -> BackendError(504, "Délai de connexion au fournisseur dépassé depuis cet appareil.")
                is IOException -> if (cancellation.stopped) {
                    // Checked before isCanceled, because a caller's disconnect also cancels the
                    // call.
                    BackendError(499, "Chargement interrompu.")
                } else if (call.isCanceled()) {
                    // Only the call timeout cancels a call that the caller did not stop.
                    BackendError(504, "Délai de connexion au fournisseur dépassé depuis cet appareil.")
                } else {
                    BackendError(503, "Le fournisseur est injoignable depuis cet appareil.")
                }
                else -> failure
            }
            // The callback gets null on both the failure and success paths, so callers can always
            // release the handle.
            connection?.invoke(null)
            throw mapped
        }.also { connection?.invoke(null) }
    }
}
