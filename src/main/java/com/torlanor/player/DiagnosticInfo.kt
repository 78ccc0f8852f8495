/*
 * Builds a JSON diagnostic report of the device, OS version, network type and the last HTTP
 * failure, which failure records as a short label.
 */
package com.torlanor.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import org.json.JSONObject

internal object DiagnosticInfo {
    /**
     * Volatile, so a write from one thread is visible to readers on other threads.
     */
    @Volatile
    var lastError: String = "Aucune erreur enregistrée"

    fun failure(path: String, status: Int) {
        val area = when (path) {
            "/api/login", "/api/session" -> "Connexion"
            "/api/catalog", "/api/metadata" -> "Catalogue"
            "/api/play", "/api/replay" -> "Ouverture du lecteur"
            else -> "Service"
        }
        // For example, failure("/api/play", 503) stores "Ouverture du lecteur · HTTP 503", and
        // unknown paths fall back to "Service".
        lastError = "$area · HTTP $status"
    }

    fun snapshot(c: Context): JSONObject = JSONObject()
        .put("app_version", "1.0")
        .put("version_code", 10)
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
        .put("android", Build.VERSION.RELEASE.take(30))
        .put("sdk", Build.VERSION.SDK_INT)
        .put("network", network(c))
        .put("result", "Non testé")
        .put("last_error", lastError)

    fun network(c: Context): String {
        val manager = DeviceServices.get(c, ConnectivityManager::class.java)
        // Returns "Hors ligne" when the current network has no capabilities.
        val capabilities = manager.getNetworkCapabilities(DeviceServices.network(manager)) ?: return "Hors ligne"
        // Order matters here: a VPN over Wi-Fi reports both transports and is labelled VPN.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            else -> "Autre"
        }
    }
}
