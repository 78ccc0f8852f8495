/*
 * Loads channel logos from http(s) URLs into ImageViews, caching decoded bitmaps in memory and
 * merging requests that ask for the same URL at the same time. load marks each view with its URL
 * as the tag and serves cache hits at once. Otherwise it records the view in waiting and hands the
 * download and downsampling to a two-thread pool. The worker posts the result back to the UI
 * thread, which caches it and sets it on each waiting view whose tag still matches. A generation
 * counter lets cancelPending and close make every in-flight task drop its result.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ChannelArtwork(private val activity: Activity) {
    /**
     * Two threads plus 24 queued tasks; once both are full, execute throws
     * RejectedExecutionException, which load catches. Idle threads exit after 15 seconds because
     * core timeout is allowed.
     */
    private val pool = ThreadPoolExecutor(2, 2, 15L, TimeUnit.SECONDS, ArrayBlockingQueue(24)).apply { allowCoreThreadTimeOut(true) }
    /**
     * The bound is counted in bitmap bytes (2 MiB); a 180x120 ARGB_8888 bitmap takes 86,400 bytes.
     */
    private val cache = object : LruCache<String, Bitmap>(2 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * A key here means a download for that URL is already scheduled; views are weakly held so a
     * pending download does not keep them alive.
     */
    private val waiting = mutableMapOf<String, MutableList<WeakReference<ImageView>>>()
    /**
     * Failed URL to the time, in milliseconds, before which load will not try it again.
     */
    private val retry = mutableMapOf<String, Long>()
    /**
     * A concurrent set, so cancelPending can disconnect connections that workers are still reading
     * from.
     */
    private val connections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>())
    @Volatile private var closed = false
    /**
     * Each task captures this value when it is scheduled and discards its work once the value has
     * changed.
     */
    @Volatile private var generation = 0

    fun load(view: ImageView, url: String) {
        // The placeholder is shown only when the view switches to a different URL, so repeated
        // loads of one URL do not flicker.
        if (view.tag != url) {
            view.setImageResource(R.drawable.ic_channel_placeholder)
            view.tag = url
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        cache.get(url)?.let { view.setImageBitmap(it); return }
        if (closed || retry[url].let { it != null && it > System.currentTimeMillis() }) return
        val existing = waiting[url]
        if (existing != null) {
            // Compared by identity, so a view that asks again is not listed twice.
            if (existing.none { it.get() === view }) existing += WeakReference(view)
            return
        }
        waiting[url] = mutableListOf(WeakReference(view))
        val expectedGeneration = generation
        val userAgent = BackendClient.userAgent
        try {
            pool.execute {
            var connection: HttpURLConnection? = null
            val bitmap = runCatching {
                if (closed || generation != expectedGeneration) throw CancellationException()
                // Registering the connection lets cancelPending disconnect it; the read then
                // fails, and runCatching turns that into a null bitmap.
                connection = DeviceNetwork.open(URL(url)).also { connections += it }
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.setRequestProperty("User-Agent", userAgent)
                val bytes = connection.inputStream.use {
                    ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(8_192)
                        while (true) {
                            val read = it.read(buffer)
                            if (read < 0) break
                            // Bodies over 3 MiB are abandoned: the IOException becomes a null
                            // bitmap and, unless the generation changed, a 30-second retry
                            // backoff.
                            if (closed || generation != expectedGeneration || output.size() + read > 3 * 1024 * 1024) throw IOException()
                            output.write(buffer, 0, read)
                        }
                    }.toByteArray()
                }
                // The first decode reads only the dimensions, so an undecodable body is rejected
                // before any pixels are allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException()
                var sample = 1
                // Power-of-two sampling: for 1000x500, sample 4 gives width 250 > 180, so sample 8
                // gives 125x62.
                while (bounds.outWidth / sample > 180 || bounds.outHeight / sample > 120) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull()
            connection?.let { connections -= it; it.disconnect() }
            activity.runOnUiThread {
                // Stale results are neither cached nor recorded as failures; cancelPending has
                // already cleared waiting.
                if (closed || generation != expectedGeneration) return@runOnUiThread
                val viewers = waiting.remove(url).orEmpty()
                if (bitmap == null) {
                    retry[url] = System.currentTimeMillis() + 30_000
                    // The map keeps insertion order, so the longest-held entries are evicted
                    // first.
                    while (retry.size > 128) retry.remove(retry.keys.first())
                    return@runOnUiThread
                }
                cache.put(url, bitmap)
                retry.remove(url)
                viewers.forEach { weak ->
                    weak.get()?.takeIf { it.tag == url }?.setImageBitmap(bitmap)
                }
            }
            }
        } catch (e: RejectedExecutionException) {
            // The slot is freed, and the view retries after 750 ms only if it is still shown and
            // still bound to this URL.
            waiting.remove(url)
            view.postDelayed({
                if (!closed && generation == expectedGeneration && view.isShown && view.tag == url) load(view, url)
            }, 750L)
        }
    }

    /**
     * Keeps the cache and retry backoffs; it only abandons current and queued downloads and the
     * views waiting on them.
     */
    fun cancelPending() {
        generation++
        connections.toList().forEach { it.disconnect() }
        pool.queue.clear()
        waiting.clear()
    }

    /**
     * Final: after this, load shows placeholders and cached bitmaps only and schedules nothing.
     */
    fun close() {
        closed = true
        cancelPending()
        pool.shutdownNow()
        cache.evictAll()
        retry.clear()
    }
}
