package com.torlanor.player

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

internal object DeviceNetwork {
    private val bridge by lazy { IPv4Proxy() }

    val proxy: Proxy get() = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", bridge.port))

    fun open(url: URL): HttpURLConnection = url.openConnection(proxy) as HttpURLConnection

    /**
     * Sets the process-wide HTTP and HTTPS proxy properties to the same port and returns that
     * address as a URL string.
     */
    fun vlcProxy(): String {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", bridge.port.toString())
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", bridge.port.toString())
        return "http://127.0.0.1:${bridge.port}"
    }
}
