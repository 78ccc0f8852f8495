/*
 * Reports this installation's presence status to the backend and polls for device commands, with
 * all network work on one background thread. initialize starts a 30-second tick that, while the
 * app is visible, sends "active" for the bound identity and polls commands. bind, disconnect and
 * foreground queue the same work right away. Queued sends compare binding by reference, so work
 * queued for a replaced identity is skipped. The installation id, key and sequence live in the
 * "client_presence" preferences, which the first send creates.
 */
package com.torlanor.player

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ClientPresence {
    private lateinit var app: Application
    /**
     * send, commands and the address cache fields run only on this single thread, so those fields
     * need no locking.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val http = OkHttpClient.Builder()
        .proxy(DeviceNetwork.proxy)
        .connectTimeout(2, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS).build()
    @Volatile private var binding: JSONObject? = null
    @Volatile private var visible = false
    private var cachedNetwork = 0L
    private var cachedAt = 0L
    private var ipv4 = ""
    private var ipv6 = ""

    /**
     * Must run before any send or poll takes effect; until then, both return without doing
     * anything.
     */
    fun initialize(application: Application) {
        app = application
        worker.scheduleAtFixedRate({
            if (visible) {
                binding?.let { send(it, "active") }
                commands()
            }
        }, 30, 30, TimeUnit.SECONDS)
    }

    fun bind() {
        // When no identity is available, the previous binding is kept.
        val identity = BackendClient.presenceIdentity() ?: return
        binding = identity
        if (visible) {
            worker.execute {
                // Skipped if another bind replaced the identity before this task ran.
                if (binding === identity) {
                    send(identity, "active")
                    commands()
                }
            }
        }
    }

    fun disconnect() {
        val old = binding
        binding = null
        // "offline" is still sent with the identity that was just unbound.
        if (old != null) worker.execute { send(old, "offline") }
    }

    fun foreground(value: Boolean) {
        if (visible == value) return
        visible = value
        val bound = binding
        worker.execute {
            // Reads visible when the task runs, so rapid toggles report the latest state.
            if (bound != null && binding === bound) send(bound, if (visible) "active" else "background")
            if (value) commands()
        }
    }

    private fun commands() {
        if (!::app.isInitialized) return
        try {
            val preferences = app.getSharedPreferences("client_presence", Context.MODE_PRIVATE)
            // Polling needs credentials that exist only after a send has committed them.
            val installationId = preferences.getString("id", null) ?: return
            val installationKey = preferences.getString("key", null) ?: return
            val base = JSONObject().put("installation_id", installationId).put("installation_key", installationKey)
            val items = BackendClient.deviceCommand("/api/device/commands/poll", base)
                .optJSONArray("commands") ?: return
            repeat(minOf(20, items.length())) { index ->
                val command = items.getJSONObject(index)
                // Only remove_account commands are acted on, at most 20 per poll; the application
                // is notified only when applyRemoval reports the removal as applied.
                if (command.optString("type") == "remove_account" &&
                    SessionStore.applyRemoval(app, command).applied
                ) {
                    (app as? TorlanorApplication)
                        ?.accountRemoved(command.getString("server_id"), command.getString("username"))
                }
                if (command.optString("type") == "remove_account") {
                    // Acknowledged whether or not it was applied; base is copied so each ack adds
                    // its own id.
                    BackendClient.deviceCommand(
                        "/api/device/commands/ack",
                        JSONObject(base.toString()).put("id", command.getString("id")),
                    )
                }
            }
        } catch (e: Exception) {
            // Failures are ignored; polling runs again on the next tick.
        }
    }

    private fun send(identity: JSONObject, status: String) {
        if (!::app.isInitialized) return
        try {
            // Only "active" refreshes the address and rechecks binding and visibility.
            if (status == "active") {
            val network = DeviceServices.networkHandle(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            val now = System.currentTimeMillis()
            // Refreshes on a network change, after 15 minutes (900,000 ms), or on the first send.
            if (network != cachedNetwork || now - cachedAt > 15 * 60_000 || cachedAt == 0L) {
                cachedNetwork = network
                cachedAt = now
                ipv4 = ip(4)
                ipv6 = ""
            }
            // Checked again after the address lookup, which can take up to three seconds.
            if (binding !== identity || !visible) return
            }
            val preferences = app.getSharedPreferences("client_presence", Context.MODE_PRIVATE)
            // Generated once: the id is 32 hex characters, and the key is 64 hex characters built
            // from two UUIDs.
            val installationId = preferences.getString("id", null) ?: UUID.randomUUID().toString().replace("-", "")
            val installationKey = preferences.getString("key", null) ?: (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "")
            val sequence = preferences.getLong("sequence", 0) + 1
            // The incremented sequence is committed before sending, so a failed request still uses
            // up its number; if the commit fails, nothing is sent.
            if (!preferences.edit().putString("id", installationId).putString("key", installationKey).putLong("sequence", sequence).commit()) return
            val payload = JSONObject()
                .put("installation_id", installationId)
                .put("installation_key", installationKey)
                .put("sequence", sequence)
                .put("username", identity.getString("username"))
                .put("platform", "android").put("version", "1.0")
                .put("version_code", 10).put("account_controls", 1)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(160))
                .put("os", "Android ${Build.VERSION.RELEASE}")
                .put("status", status)
                .put("ipv4", ipv4).put("ipv6", ipv6)
            // Use the current binding's token only if it still belongs to the same account.
            val currentBinding = if (binding === identity) {
                // Prefers the freshest token, but only while it belongs to the same username and
                // server_id.
                BackendClient.presenceIdentity()?.takeIf {
                    it.optString("username") == identity.optString("username") &&
                        it.optString("server_id") == identity.optString("server_id")
                }
            } else null
            val token = currentBinding?.optString("client_token") ?: identity.getString("client_token")
            BackendClient.sendPresence(payload, token)
        } catch (e: Exception) {
            // Presence updates are best effort.
        }
    }

    /**
     * Only version 4 is looked up; any other version returns an empty string.
     */
    private fun ip(version: Int): String = if (version != 4) "" else runCatching {
        val host = if (version == 4) "api.ipify.org" else "api6.ipify.org"
        val client = http.newBuilder()
            .dns(object : Dns {
                // Resolving only addresses of the requested family makes api.ipify.org report that
                // family's public address.
                override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM
                    .lookup(hostname)
                    .filter { if (version == 4) it is Inet4Address else it is Inet6Address }
            })
            .build()
        client.newCall(Request.Builder().url("https://$host?format=json").build()).execute().use { response ->
            if (!response.isSuccessful) return@use ""
            // Reads at most 1,024 bytes of the body.
            val value = JSONObject(response.peekBody(1_024).string()).optString("ip")
            // The shape check limits the value to a numeric literal, which getByName parses
            // without a DNS lookup.
            value.takeIf { it.matches(Regex(if (version == 4) "[0-9.]{7,15}" else "[0-9a-fA-F:]{3,39}")) }
                ?.let(InetAddress::getByName)
                ?.takeIf {
                    // Local, private, multicast and wrong-family addresses are reported as an
                    // empty string.
                    !it.isAnyLocalAddress && !it.isLoopbackAddress && !it.isSiteLocalAddress &&
                        !it.isLinkLocalAddress && !it.isMulticastAddress &&
                        (version == 4) == (it is Inet4Address)
                }
                ?.hostAddress.orEmpty()
        }
    }.getOrDefault("")
}
