/* Stand-in for androidx.media3.exoplayer.source (not served here): hands the data source factory to the stand-in player. */
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DataSource

class DefaultMediaSourceFactory(val factory: DataSource.Factory)
