/*
 * Keeps a stream as numbered .ts piece files in one directory, each piece covering a time span
 * placed end to end on a running timeline. A producer calls append, optionally after awaitSpace,
 * and then finish. A consumer walks the pieces by sequence with nextBytes and reports its position
 * through setPlayhead. All state is guarded by one lock, and its notifyAll wakes waiters in
 * append, awaitSpace and nextBytes. In live mode old pieces are dropped freely; otherwise pieces
 * near or after the playhead are kept and the writer waits.
 */
package com.torlanor.player

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class LiveBufferStore @Throws(IOException::class) constructor(
    private val directory: File,
    private val live: Boolean,
    private val maxBytes: Long = 192L * 1024L * 1024L,
    private val maxDuration: Long = 10L * 60L * 1000L,
    private val minFreeBytes: Long = 64L * 1024L * 1024L,
) : Closeable {
    private val lock = Object()
    /**
     * Oldest piece first; eviction always removes from the front.
     */
    private val pieces = ArrayDeque<BufferPiece>()
    /**
     * Sequence for the next appended piece, which also names its file.
     */
    private var next = 0L
    /**
     * Sum of the byte sizes of the pieces still held.
     */
    private var total = 0L
    private var playhead = 0L
    /**
     * Timeline end of the newest piece, and the start given to the next one.
     */
    private var end = 0L
    private var ended = false

    @Volatile
    var closed = false
        private set

    init {
        // mkdirs returns false when the directory already exists, so the isDirectory check lets an
        // existing directory through.
        if (!directory.mkdirs() && !directory.isDirectory) throw IOException("Mémoire temporaire indisponible.")
    }

    /**
     * With no pieces held, start equals end, which gives an empty range.
     */
    fun range(): BufferRange = synchronized(lock) { BufferRange(pieces.firstOrNull()?.start ?: end, end, ended) }

    fun bytes(): Long = synchronized(lock) { total }

    fun setPlayhead(position: Long) = synchronized(lock) {
        playhead = position.coerceAtLeast(0L)
        lock.notifyAll()
    }

    /**
     * Outside live mode, this blocks until the buffered end is at most 120 000 ahead of the
     * playhead, rechecking every 250. In live mode the loop never runs, so it returns at once. It
     * throws if the store is or becomes closed.
     */
    fun awaitSpace() {
        synchronized(lock) {
            while (!closed && !live) {
                if (end - playhead <= 120_000L) break
                lock.wait(250L)
            }
            if (closed) throw IOException("Tampon fermé.")
        }
    }

    fun append(data: ByteArray, duration: Long): BufferPiece {
        synchronized(lock) {
            if (data.isEmpty() || data.size.toLong() > maxBytes || duration <= 0L) {
                throw IOException("Flux incompatible avec le tampon.")
            }
            // Outside live mode, pieces within 10 s behind the playhead are kept until playback moves on.
            while (!closed && total + data.size > maxBytes && pieces.isNotEmpty()) {
                // Example: with a 192 MiB limit, 190 MiB held and a 4 MiB chunk, the oldest pieces
                // are evicted until the chunk fits. Outside live mode it instead waits while the
                // oldest piece still ends within 10 000 of the playhead.
                if (!live && pieces.first().end >= playhead - 10_000L) lock.wait(250L) else evictFirst()
            }
            if (closed) throw IOException("Tampon fermé.")
            // Reserves minFreeBytes on the volume on top of the chunk itself.
            if (directory.usableSpace < minFreeBytes + data.size) throw IOException("Espace insuffisant pour le contrôle du direct.")
            val sequence = next++
            val file = File(directory, "$sequence.ts")
            FileOutputStream(file).use { it.write(data) }
            val start = end
            val piece = BufferPiece(sequence, start, start + duration, file, data.size)
            pieces.addLast(piece)
            end = piece.end
            total += data.size
            // Trims by duration but always keeps the newest piece. Example: with a 600 000 limit,
            // end 700 000 and the oldest piece starting at 50 000, that piece is dropped.
            while (pieces.size > 1 && end - pieces.first().start > maxDuration &&
                (live || pieces.first().end < playhead - 10_000L)
            ) {
                evictFirst()
            }
            lock.notifyAll()
            return piece
        }
    }

    fun pieceAt(position: Long): BufferPiece? = synchronized(lock) {
        // Returns the first piece ending after position, so a position before the buffer maps to
        // the oldest piece and one past it maps to the newest. Returns null only when empty.
        pieces.firstOrNull { it.end > position } ?: pieces.lastOrNull()
    }

    @Throws(IOException::class, InterruptedException::class)
    fun nextBytes(sequence: Long): Pair<BufferPiece, ByteArray>? {
        synchronized(lock) {
            while (!closed) {
                // Takes the smallest sequence at or above the one requested, so a reader whose
                // piece was evicted skips ahead to the oldest piece still held.
                val piece = pieces.asSequence().filter { it.sequence >= sequence }.minByOrNull { it.sequence }
                when {
                    piece != null -> return piece to piece.file.readBytes()
                    // Returns null only once finish or close is called and no matching piece
                    // remains.
                    ended -> return null
                    else -> lock.wait(500L)
                }
            }
            return null
        }
    }

    fun finish() = synchronized(lock) {
        ended = true
        lock.notifyAll()
    }

    /**
     * Precondition: pieces is non-empty; removeFirst throws otherwise.
     */
    private fun evictFirst() {
        val piece = pieces.removeFirst()
        total -= piece.size
        piece.file.delete()
    }

    override fun close() {
        synchronized(lock) {
            // Repeated calls do nothing.
            if (closed) return
            closed = true
            ended = true
            lock.notifyAll()
            pieces.clear()
            total = 0L
            directory.deleteRecursively()
        }
    }
}
