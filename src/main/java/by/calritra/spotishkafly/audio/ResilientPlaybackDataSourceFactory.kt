/*
 * Wraps each source made by the upstream factory in a ResilientPlaybackDataSource, one upstream
 * source per call.
 */
package by.calritra.spotishkafly.audio

import androidx.media3.datasource.DataSource

class ResilientPlaybackDataSourceFactory(
    private val upstreamFactory: DataSource.Factory,
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        return ResilientPlaybackDataSource(upstreamFactory.createDataSource())
    }
}
