/*
 * Runs one keyed background job at a time on a small thread pool and delivers its result or error
 * on the main thread. Each launch creates a Ticket that becomes the current one, and starting a
 * new launch cancels the previous ticket. The job gets a callback for registering its open HTTP
 * connection, so cancelling can disconnect it. A result or error is delivered only if the ticket
 * is still current when the posted callback runs, and the delivery clears it.
 */
package com.torlanor.player

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class PlaybackLauncher {
    /**
     * Two threads, and a queue that holds one waiting task; idle threads exit after twenty
     * seconds.
     */
    private val worker = ThreadPoolExecutor(
        2,
        2,
        20,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(1)
    ).apply { allowCoreThreadTimeOut(true) }
    private val current = AtomicReference<Ticket?>()
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var closed = false

    val pending: Boolean
        get() = current.get() != null

    fun launch(
        key: String,
        work: (((HttpURLConnection?) -> Unit) -> String),
        done: (String) -> Unit,
        failed: (Exception) -> Unit
    ): Boolean {
        // A repeat launch with the key that is still pending is ignored rather than restarted.
        if (closed || current.get()?.key == key) return false
        cancel()
        val ticket = Ticket(key)
        current.set(ticket)
        // A ticket stays active only while it is still the current, uncancelled launch.
        fun active() = !closed && !ticket.cancelled.get() && current.get() === ticket
        // Passed to work so it can register its connection; if the ticket was superseded
        // meanwhile, the connection is closed at once and the job aborts.
        fun remember(connection: HttpURLConnection?) {
            ticket.connection.set(connection)
            if (connection != null && !active()) {
                connection.disconnect()
                throw CancellationException()
            }
        }
        ticket.future = worker.submit {
            try {
                if (!active()) throw CancellationException()
                val result = work(::remember)
                handler.post {
                    // compareAndSet ensures only this ticket's callback clears current, so done or
                    // failed runs at most once per ticket.
                    if (active() && current.compareAndSet(ticket, null)) {
                        try {
                            done(result)
                        } catch (error: Exception) {
                            failed(error)
                        }
                    }
                }
            } catch (error: Exception) {
                handler.post {
                    // Cancellation and interruption end silently; only real errors reach failed.
                    if (active() && current.compareAndSet(ticket, null) && error !is CancellationException && error !is InterruptedException) failed(error)
                }
            } finally {
                // Runs whatever the outcome, so a registered connection is always closed when the
                // job ends.
                ticket.connection.getAndSet(null)?.disconnect()
            }
        }
        // A cancel that ran before future was assigned found nothing to cancel, so the new future
        // is cancelled here.
        if (ticket.cancelled.get()) ticket.future?.cancel(true)
        return true
    }

    fun cancel() {
        current.getAndSet(null)?.cancel()
        // Drops a task that is waiting in the queue but not yet started.
        worker.queue.clear()
    }

    fun close() {
        closed = true
        cancel()
        handler.removeCallbacksAndMessages(null)
        // Also interrupts running jobs; callbacks still pending on the main thread were already
        // removed.
        worker.shutdownNow()
    }

    private class Ticket(val key: String) {
        val cancelled = AtomicBoolean(false)
        val connection = AtomicReference<HttpURLConnection?>()
        var future: Future<*>? = null
        fun cancel() {
            cancelled.set(true)
            connection.getAndSet(null)?.disconnect()
            future?.cancel(true)
        }
    }
}
