/*
 * Creates Media3 data sources that wrap a new upstream source in LiveFlacBitrateDataSource and
 * hand every one the same five callbacks. As a result, all created sources share one enable check
 * and report bitrates to one listener.
 */
package by.calritra.spotishkafly.audio

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

class LiveFlacBitrateDataSourceFactory(
    private val upstreamFactory: DataSource.Factory,
    private val isEnabled: () -> Boolean,
    private val mediaIdResolver: (DataSpec) -> String?,
    private val isParserCandidate: (DataSpec, String) -> Boolean,
    private val sampleRateProvider: (String) -> Int,
    private val onBitrate: (mediaId: String, bitsPerSecond: Int, totalBytesRead: Long, totalDurationUs: Long) -> Unit,
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        // The upstream factory is called once for each source created here.
        return LiveFlacBitrateDataSource(
            upstream = upstreamFactory.createDataSource(),
            isEnabled = isEnabled,
            mediaIdResolver = mediaIdResolver,
            isParserCandidate = isParserCandidate,
            sampleRateProvider = sampleRateProvider,
            onBitrate = onBitrate,
        )
    }
}
