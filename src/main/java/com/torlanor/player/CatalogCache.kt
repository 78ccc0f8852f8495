package com.torlanor.player

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import org.json.JSONObject

object CatalogCache {
    /**
     * Lowercase hex SHA-256 of the UTF-8 text; it names files, hashes PINs and is sent as the
     * pairing approve_hash, so the panel computes the same value.
     */
    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** The owner of the cached catalogue; it changes with the account, the server or the route. */
    fun scope(): String = "${ParentalSession.currentAccount()}|${BackendClient.serverId}|${BackendClient.revision}"

    /**
     * A /api/catalog answer, from the cache unless refresh is asked or nothing is cached; fresh
     * answers go through CatalogVariants.present and are kept for the same scope.
     */
    internal fun request(context: Context, body: JSONObject, refresh: Boolean, connection: ((HttpURLConnection?) -> Unit)?): String {
        val file = File(context.cacheDir, "catalog/${hash(scope())}/${hash(body.toString())}.json")
        if (!refresh && file.isFile) runCatching { return file.readText() }
        val answer = CatalogVariants.present(context, body, BackendClient.request("/api/catalog", body, connection))
        runCatching { file.parentFile?.mkdirs(); file.writeText(answer) }
        return answer
    }
}
