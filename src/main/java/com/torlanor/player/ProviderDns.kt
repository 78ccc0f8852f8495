/*
 * Implements OkHttp's Dns by delegating each lookup to a BoundedIpv4Dns. That resolver is built
 * from a system resolver limited to IPv4 and from DNS-over-HTTPS clients that all share one
 * bootstrap HTTP client. The servers are read once at initialization, and the DNS-over-HTTPS
 * clients and resolver are built lazily on the first lookup.
 */
package com.torlanor.player

import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object ProviderDns : Dns {
    // System resolver restricted to IPv4 results.
    private val system4 = object : Dns {
        // Dns.SYSTEM throws on its own for unknown hosts; an empty IPv4 result is also turned into
        // an UnknownHostException.
        override fun lookup(hostname: String): List<Inet4Address> =
            Dns.SYSTEM.lookup(hostname).filterIsInstance<Inet4Address>().ifEmpty {
                throw UnknownHostException("IPv4 unavailable")
            }
    }

    /**
     * The bootstrap client bypasses any proxy, uses the IPv4-only system resolver, and caps each
     * DNS-over-HTTPS call at four seconds.
     */
    private val bootstrap = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .dns(system4)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    // The "torlanor.doh" setting replaces the servers, as url=address,address;url=address.
    private val servers = System.getProperty("torlanor.doh")?.split(';')?.filter { '=' in it }
        ?.map { it.substringBefore('=') to it.substringAfter('=').split(',') }
        ?: listOf(
            "https://cloudflare-dns.com/dns-query" to listOf("1.1.1.1", "1.0.0.1"),
            "https://dns.google/dns-query" to listOf("8.8.8.8", "8.8.4.4"),
        )

    /**
     * One IPv6-disabled client is built per server, using the listed addresses so the server's own
     * hostname needs no lookup; a malformed URL throws here on first use.
     */
    private val secure by lazy {
        servers.map { (url, hosts) ->
            DnsOverHttps.Builder()
                .client(bootstrap)
                .url(url.toHttpUrl())
                .bootstrapDnsHosts(hosts.map(InetAddress::getByName))
                .includeIPv6(false)
                .build()
        }
    }

    private val resolver by lazy {
        // The system lookup is passed first, followed by the DNS-over-HTTPS lookups in server
        // order.
        BoundedIpv4Dns(system4::lookup, secure.map { provider -> provider::lookup })
    }

    override fun lookup(hostname: String): List<InetAddress> = resolver.lookup(hostname)
}
