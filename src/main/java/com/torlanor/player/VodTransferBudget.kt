/*
 * Bounds a transfer with a wall-clock deadline that force-disconnects whichever connection is
 * current. run schedules the deadline on one shared daemon thread. It gives work an attach
 * callback that records each new connection and a check that combines caller validity with the
 * timeout. On exit it always cancels the deadline, disconnects, and clears the caller's connection
 * hook.
 */
package com.torlanor.player

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Connection-scoped deadline for upstream transfers controlled by the catalogue provider. */
object VodTransferBudget {
    /**
     * Being a daemon, the thread does not keep the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "vod-transfer-deadline").apply { isDaemon = true }
    }

    fun <T> run(
        connection: ((HttpURLConnection?) -> Unit)?,
        valid: () -> Boolean,
        millis: Long = 90_000,
        work: (((HttpURLConnection?) -> Unit), () -> Boolean) -> T,
    ): T {
        val active = AtomicReference<HttpURLConnection?>()
        val timedOut = AtomicBoolean(false)
        val deadline = timer.schedule({
            timedOut.set(true)
            active.get()?.disconnect()
        }, millis, TimeUnit.MILLISECONDS)
        // A non-null connection that arrives after invalidation or timeout is dropped at once, and
        // the CancellationException stops work before any transfer.
        val attach: (HttpURLConnection?) -> Unit = { value ->
            active.set(value)
            connection?.invoke(value)
            if (value != null && !accepted(valid, timedOut)) {
                value.disconnect()
                throw CancellationException()
            }
        }
        return try {
            work(attach) { accepted(valid, timedOut) }
        } catch (error: Exception) {
            // Only a timeout while the caller is still valid becomes a 504 BackendError, and any
            // other failure rethrows unchanged.
            if (timedOut.get() && valid()) {
                throw BackendError(
                    504,
                    "Le fournisseur met trop de temps à envoyer le catalogue. Les résultats reçus restent provisoires. Réessayez ou ouvrez une catégorie.",
                )
            }
            throw error
        } finally {
            // getAndSet(null) makes sure the last attached connection is disconnected exactly once
            // here.
            deadline.cancel(false)
            active.getAndSet(null)?.disconnect()
            connection?.invoke(null)
        }
    }

    private fun accepted(valid: () -> Boolean, timedOut: AtomicBoolean): Boolean =
        valid() && !timedOut.get()
}
