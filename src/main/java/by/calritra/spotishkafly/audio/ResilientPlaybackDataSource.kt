/*
 * Wraps a media3 DataSource so that a read failure mid-stream does not end playback. open
 * remembers the spec and resets both counters; read counts the bytes it delivers and, on an
 * IOException, closes upstream and opens it again at the spec's subrange past those bytes. close
 * forgets the spec, so a failure after close is rethrown.
 */
package by.calritra.spotishkafly.audio

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * A stream that breaks off while it is read is opened again where it stopped, up to
 * [MAX_REOPENS] times in a row, so a dropped connection does not end the song.
 */
@UnstableApi
class ResilientPlaybackDataSource(private val upstream: DataSource) : DataSource {
    private var dataSpec: DataSpec? = null
    /**
     * Bytes delivered since open, counted from the spec's start; this is the offset handed to
     * subrange on a reopen.
     */
    private var bytesRead = 0L
    /**
     * Counts failures since the last read that returned data, so MAX_REOPENS caps failures in a
     * row, not in total.
     */
    private var reopens = 0

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        bytesRead = 0L
        reopens = 0
        return upstream.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        while (true) {
            try {
                val read = upstream.read(buffer, offset, length)
                if (read > 0) {
                    bytesRead += read
                    reopens = 0
                }
                return read
            } catch (exception: IOException) {
                val spec = dataSpec ?: throw exception
                // With MAX_REOPENS at 3, the fourth failure in a row is rethrown to the caller.
                if (reopens >= MAX_REOPENS) throw exception
                reopens++
                runCatching { upstream.close() }
                // If this open throws, its exception leaves read at once instead of going round
                // the loop again.
                upstream.open(spec.subrange(bytesRead))
            }
        }
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        dataSpec = null
        upstream.close()
    }

    private companion object {
        const val MAX_REOPENS = 3
    }
}
