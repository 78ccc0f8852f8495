/*
 * Stand-in for androidx.media3.datasource and its okhttp module (not served here): the factories
 * keep what EnginePlayer gives them and open the stream with that OkHttpClient and user agent.
 */
package androidx.media3.datasource

import android.content.Context
import standin.StreamPlayback

interface DataSource {
    interface Factory { fun open(url: String): StreamPlayback.Source }
}

class DefaultDataSource {
    class Factory(@Suppress("UNUSED_PARAMETER") context: Context, private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun open(url: String) = upstream.open(url)
    }
}
