package by.calritra.spotishkafly.audio

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Passes the upstream data through unchanged and, for a FLAC stream read from its start, works out
 * its bitrate: the bytes of the whole stream over the duration its STREAMINFO block gives (total
 * samples over the sample rate; a header without a sample rate takes [sampleRateProvider]'s).
 * [onBitrate] hears it when the source closes.
 */
@UnstableApi
class LiveFlacBitrateDataSource(
    private val upstream: DataSource,
    private val isEnabled: () -> Boolean,
    private val mediaIdResolver: (DataSpec) -> String?,
    private val isParserCandidate: (DataSpec, String) -> Boolean,
    private val sampleRateProvider: (String) -> Int,
    private val onBitrate: (String, Int, Long, Long) -> Unit,
) : DataSource {
    private var mediaId: String? = null
    private var streamLength = 0L
    private val header = ByteArray(HEADER_SIZE)
    private var headerRead = 0

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        val length = upstream.open(dataSpec)
        headerRead = 0
        mediaId = null
        if (isEnabled() && dataSpec.position == 0L) {
            val id = mediaIdResolver(dataSpec)
            if (id != null && isParserCandidate(dataSpec, id)) {
                mediaId = id
                streamLength = length
            }
        }
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = upstream.read(buffer, offset, length)
        if (mediaId != null && read > 0 && headerRead < HEADER_SIZE) {
            val count = minOf(read, HEADER_SIZE - headerRead)
            System.arraycopy(buffer, offset, header, headerRead, count)
            headerRead += count
        }
        return read
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        val id = mediaId
        mediaId = null
        upstream.close()
        if (id == null || headerRead < HEADER_SIZE || streamLength <= 0L) return
        // "fLaC", then the STREAMINFO block header (4 bytes); sample rate and total samples sit at
        // bits 80..99 and 108..143 of the block.
        if (String(header, 0, 4, Charsets.US_ASCII) != "fLaC") return
        fun byte(i: Int) = header[8 + i].toLong() and 0xFF
        val headerRate = ((byte(10) shl 12) or (byte(11) shl 4) or (byte(12) shr 4)).toInt()
        val sampleRate = if (headerRate > 0) headerRate else sampleRateProvider(id)
        val totalSamples = ((byte(13) and 0x0F) shl 32) or (byte(14) shl 24) or (byte(15) shl 16) or (byte(16) shl 8) or byte(17)
        if (sampleRate <= 0 || totalSamples <= 0L) return
        val durationUs = totalSamples * 1_000_000L / sampleRate
        onBitrate(id, (streamLength * 8L * 1_000_000L / durationUs).toInt(), streamLength, durationUs)
    }

    private companion object {
        const val HEADER_SIZE = 26
    }
}
