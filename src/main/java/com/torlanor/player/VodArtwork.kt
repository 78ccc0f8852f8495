package com.torlanor.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Posters and backdrops for the films and séries screens. The view stays empty until its bitmap
 * arrives, so the grid's monogram shows through; focused images are fetched first.
 */
class VodArtwork(private val activity: Activity) {
    private val pool = Executors.newFixedThreadPool(2) { Thread(it, "vod-artwork").apply { isDaemon = true } }
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val connections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>())
    @Volatile private var generation = 0
    @Volatile private var active = true
    @Volatile private var closed = false

    fun load(view: ImageView, url: String, focused: Boolean) {
        if (view.tag != url) { view.setImageDrawable(null); view.tag = url }
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        cache.get(url)?.let { view.setImageBitmap(it); return }
        if (closed || !active && !focused) return
        val expected = generation
        val agent = BackendClient.userAgent
        pool.execute {
            if (closed || generation != expected) return@execute
            val bitmap = runCatching {
                val connection = DeviceNetwork.open(URL(url)).also { connections += it }
                try {
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 8_000
                    connection.setRequestProperty("User-Agent", agent)
                    val bytes = connection.inputStream.use { it.readBytes() }
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    var sample = 1
                    // Posters are shown at most about 360 px wide.
                    while (bounds.outWidth / sample > 360) sample *= 2
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                } finally { connections -= connection; connection.disconnect() }
            }.getOrNull() ?: return@execute
            activity.runOnUiThread {
                if (closed || generation != expected) return@runOnUiThread
                cache.put(url, bitmap)
                if (view.tag == url) view.setImageBitmap(bitmap)
            }
        }
    }

    fun cancelPending() { generation++; connections.toList().forEach { it.disconnect() } }

    fun clear() { cancelPending(); cache.evictAll() }

    fun setActive(value: Boolean) { active = value; if (!value) cancelPending() }

    fun close() { closed = true; clear(); pool.shutdownNow() }
}
