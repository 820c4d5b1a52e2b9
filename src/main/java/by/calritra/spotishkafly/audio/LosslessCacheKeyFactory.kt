package by.calritra.spotishkafly.audio

import android.net.Uri

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheKeyFactory

import java.util.zip.CRC32

import noxid.fox.sckit.VMPPBridge

/**
 * Ключ кэша для lossless-контента.
 *
 *  1. Если задан [spotifyTrackId] — ключ строится из id трека.
 *  2. Для известных хостов — из query-параметра и пути URL.
 *  3. Иначе — CRC32 от полного URL.
 */
object LosslessCacheKeyFactory : CacheKeyFactory {

    fun buildCacheKey(spotifyTrackId: String?, url: String): String {
        // Если задан id трека, используем его как стабильный ключ
        val tid = spotifyTrackId?.removePrefix(spotifyTrackPrefix())?.substringBefore('|')?.trim()
        // A blank id falls through to the URL-based keys.
        if (!tid.isNullOrBlank()) return trackKeyPrefix() + tid

        // Иначе разбираем URL
        val uri = Uri.parse(url)
        val host = uri.host ?: ""
        val path = uri.path ?: ""

        // Для известных хостов ключ строится из query-параметра и пути
        if (firstHostPattern() in host || secondHostPattern() in host) {
            // The first parameter present wins, in this order; if the chosen value is blank, the
            // CRC key is used.
            val queryValue = uri.getQueryParameter(firstQueryParamName())
                ?: uri.getQueryParameter(secondQueryParamName())
                ?: uri.getQueryParameter(thirdQueryParamName())
            if (!queryValue.isNullOrBlank()) return queryKeyPrefix() + queryValue + ":" + path
        }

        // Fallback: CRC32 по полному URL
        val crc = CRC32()
        // CRC32 gives 32 bits, so distinct URLs can share a key.
        crc.update(url.toByteArray())
        return crcCacheKeyPrefix() + crc.value
    }

    private val SPOTIFY_PREFIX = VMPPBridge.decryptString(27015)

    override fun buildCacheKey(dataSpec: DataSpec): String {
        // A non-blank key on the DataSpec always takes priority over the URI.
        dataSpec.key?.takeIf { it.isNotBlank() }?.let { return it }

        return buildCacheKey(
            spotifyTrackId = null,
            url = dataSpec.uri.toString(),
        )
    }

    private fun spotifyTrackPrefix(): String = VMPPBridge.decryptString(27015)

    private fun trackKeyPrefix(): String = VMPPBridge.decryptString(27078)

    private fun crcCacheKeyPrefix(): String = VMPPBridge.decryptString(27109)

    private fun queryKeyPrefix(): String = VMPPBridge.decryptString(27096)

    private fun firstHostPattern(): String = VMPPBridge.decryptString(27080)

    private fun secondHostPattern(): String = VMPPBridge.decryptString(27081)

    private fun firstQueryParamName(): String = VMPPBridge.decryptString(27082)

    private fun secondQueryParamName(): String = VMPPBridge.decryptString(434)

    private fun thirdQueryParamName(): String = VMPPBridge.decryptString(1739)
}
