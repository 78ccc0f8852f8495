/*
 * Resolves host names to IPv4 addresses for OkHttp by asking the system resolver alone first, then
 * the fallback resolvers for public hosts if it gives nothing usable in time. Each lookup
 * normalises the name, serves a two-minute answer cache or a ten-second failure block, and joins
 * any lookup already running for the same host through a shared DnsReply. The owning call submits
 * resolvers to two shared pools that feed one completion queue, keeps the first non-empty filtered
 * answer before the deadline and cancels the rest. Success or error is then published to joined
 * callers and the in-flight entry removed.
 */
package com.torlanor.player

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Dns

/**
 * system is tried first on its own, fallback resolvers run only for public hosts, systemWaitMs
 * bounds the solo wait and totalMs the whole lookup.
 */
class BoundedIpv4Dns(
    private val system: (String) -> List<InetAddress>,
    private val fallback: List<(String) -> List<InetAddress>>,
    private val systemWaitMs: Long = 800,
    private val totalMs: Long = 5_000,
) : Dns {
    /**
     * Host to (time stored in ms, addresses); an entry is reused for 120 000 ms.
     */
    private val cache = ConcurrentHashMap<String, Pair<Long, List<InetAddress>>>()
    /**
     * Host to the time of its last failed lookup, refusing new attempts for 10 000 ms.
     */
    private val failures = ConcurrentHashMap<String, Long>()
    /**
     * Host to the reply of the lookup now running, so concurrent callers share one resolution.
     */
    private val inFlight = ConcurrentHashMap<String, DnsReply>()

    override fun lookup(hostname: String): List<InetAddress> {
        // Example: "Example.COM." becomes "example.com", so both spellings share cache and failure
        // entries.
        val host = hostname.lowercase(Locale.ROOT).trimEnd('.')
        // A colon marks an IPv6 literal or similar, which this resolver never answers.
        if (host.isEmpty() || host.contains(':')) throw UnknownHostException("Adresse IPv4 requise")
        val now = System.currentTimeMillis()
        cache[host]?.takeIf { now - it.first < 120_000 }?.second?.let { return it }
        // A host with no recorded failure reads as 0, which always passes this check.
        if (now - (failures[host] ?: 0L) < 10_000) throw UnknownHostException("Résolution IPv4 momentanément indisponible")
        val pending = DnsReply()
        // Another thread owns this host: wait for its reply up to totalMs + 200 ms (5 200 ms by
        // default) and turn any failure or timeout into UnknownHostException.
        inFlight.putIfAbsent(host, pending)?.let {
            return try {
                it.get(totalMs + 200, TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
                throw UnknownHostException("Délai DNS dépassé")
            }
        }
        return try {
            // Hôte public : les résolveurs de secours sont autorisés et le loopback est refusé.
            val publicHost = host.contains('.') && !host.matches(Regex("[0-9.]+")) &&
                !(host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".localhost"))
            // Le résolveur du système est interrogé seul d'abord, pendant systemWaitMs au plus.
            val completion = LinkedBlockingQueue<Future<List<InetAddress>>>()
            // Both services put finished futures on the same queue, so a poll returns whichever
            // resolver ends first across the two pools.
            val systemService = ExecutorCompletionService<List<InetAddress>>(systems, completion)
            val secureService = ExecutorCompletionService<List<InetAddress>>(secure, completion)
            val tasks = mutableListOf<Future<List<InetAddress>>>()
            val start = System.nanoTime()
            val deadline = start + TimeUnit.MILLISECONDS.toNanos(totalMs)
            try {
                fun submit(function: (String) -> List<InetAddress>, service: ExecutorCompletionService<List<InetAddress>>) {
                    try {
                        // Keeps only IPv4 addresses minus the wildcard address, and minus loopback
                        // for public hosts; an empty list throws so the task counts as failed.
                        tasks += service.submit {
                            function(host)
                                .filterIsInstance<Inet4Address>()
                                .filterNot { it.isAnyLocalAddress || (publicHost && it.isLoopbackAddress) }
                                .takeIf { it.isNotEmpty() }
                                ?: throw UnknownHostException()
                        }
                    } catch (_: RejectedExecutionException) {
                        // Pool saturé : ce résolveur est simplement ignoré.
                    }
                }
                submit(system, systemService)
                // With the defaults this waits min(800, 5 000) = 800 ms.
                val first = completion.poll(minOf(systemWaitMs, totalMs), TimeUnit.MILLISECONDS)
                val systemResult = first?.let { runCatching { it.get() }.getOrNull()?.takeIf { it.isNotEmpty() } }
                systemResult?.let { return success(host, it, pending) }
                if (publicHost) fallback.forEach { resolver -> submit(resolver, secureService) }
                // A polled system task is already consumed while one still running stays counted.
                // Example: system failed within 800 ms and two fallbacks were submitted, so 3 - 1
                // = 2 more polls.
                var waiting = tasks.size - if (first != null) 1 else 0
                while (waiting-- > 0) {
                    val remaining = deadline - System.nanoTime()
                    if (remaining <= 0) break
                    val task = completion.poll(remaining, TimeUnit.NANOSECONDS) ?: break
                    val result = runCatching { task.get() }.getOrNull()
                    if (!result.isNullOrEmpty()) return success(host, result, pending)
                }
            } finally {
                // Interrupts resolvers still running once an answer, a failure or the deadline
                // ends the wait.
                tasks.forEach { it.cancel(true) }
            }
            failures[host] = System.currentTimeMillis()
            throw UnknownHostException("Aucune adresse IPv4 disponible")
        } catch (error: Exception) {
            // Reached by the final throw above and by interruptions, so joined callers receive the
            // same error.
            pending.completeExceptionally(error)
            throw error as? UnknownHostException ?: UnknownHostException("Résolution IPv4 interrompue").apply { initCause(error) }
        } finally {
            // The two-argument remove drops the entry only if it still maps to this call's reply.
            inFlight.remove(host, pending)
        }
    }

    private fun success(host: String, result: List<InetAddress>, pending: DnsReply): List<InetAddress> {
        // Past 128 hosts the whole cache is dropped at once rather than evicting single entries.
        if (cache.size > 128) cache.clear()
        cache[host] = System.currentTimeMillis() to result
        failures.remove(host)
        pending.complete(result)
        return result
    }

    /**
     * One-shot result holder: the latch is released once, by whichever of complete or
     * completeExceptionally runs first; later calls are ignored.
     */
    private class DnsReply {
        private val ready = CountDownLatch(1)
        @Volatile private var value: List<InetAddress>? = null
        @Volatile private var failure: Throwable? = null
        @Synchronized fun complete(answer: List<InetAddress>) {
            if (ready.count == 0L) return
            value = answer; ready.countDown()
        }
        @Synchronized fun completeExceptionally(error: Throwable) {
            if (ready.count == 0L) return
            failure = error; ready.countDown()
        }
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun get(timeout: Long, unit: TimeUnit): List<InetAddress> {
            // A timeout here leaves the reply untouched; the owning call may still complete it.
            if (!ready.await(timeout, unit)) throw TimeoutException()
            failure?.let { throw ExecutionException(it) }
            return value ?: throw ExecutionException(UnknownHostException())
        }
    }

    companion object {
        /**
         * No core threads, at most 6 and no queue: a seventh concurrent task is rejected by
         * AbortPolicy and skipped by submit. Idle threads end after 30 s, and daemon threads never
         * hold the process open.
         */
        private fun pool(name: String) = ThreadPoolExecutor(
            0, 6, 30, TimeUnit.SECONDS, SynchronousQueue(),
            ThreadFactory { Thread(it, name).apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )
        /**
         * Companion pools, so every instance of this class shares the same thread limits.
         */
        private val systems: ThreadPoolExecutor = pool("torlanor-system-dns")
        private val secure: ThreadPoolExecutor = pool("torlanor-secure-dns")
    }
}
