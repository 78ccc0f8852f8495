/* Stand-in for androidx.media3.datasource.okhttp (not served here): fetches a stream through the given OkHttpClient. */
package androidx.media3.datasource.okhttp

import androidx.media3.datasource.DataSource
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import standin.StreamPlayback

class OkHttpDataSource {
    class Factory(private val client: OkHttpClient) : DataSource.Factory {
        private var agent: String? = null
        fun setUserAgent(value: String?) = apply { agent = value }
        override fun open(url: String): StreamPlayback.Source {
            val request = Request.Builder().url(url).apply { agent?.let { header("User-Agent", it) } }.build()
            val response = client.newCall(request).execute()
            // A plain IOException here, where media3 throws InvalidResponseCodeException for a
            // non-2xx status.
            if (!response.isSuccessful) { response.close(); throw IOException("HTTP ${response.code}") }
            val body = response.body ?: throw IOException("empty body")
            return StreamPlayback.Source(body.contentLength(), body.byteStream(), response.header("X-Stream-Tracks"))
        }
    }
}
