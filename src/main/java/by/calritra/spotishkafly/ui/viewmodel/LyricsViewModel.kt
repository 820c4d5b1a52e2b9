/*
 * Fetches and caches lyrics and their translation for the lyrics sheet. load clears any
 * translation and serves cached lyrics at once; otherwise it fetches on the IO dispatcher, parsing
 * synced LRC text through parseLrc and falling back to plain lines. translate works on whatever
 * lyrics are loaded, so it relies on load having finished. It sends all lines in one request and
 * pairs the answer back line by line, keeping each original time. Both caches use the same
 * per-song key, with the translation adding the language.
 */
package by.calritra.spotishkafly.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.data.entity.LyricLine
import by.calritra.spotishkafly.data.entity.Lyrics
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LyricsCachePref
import by.calritra.spotishkafly.data.preferences.TranslationCachePref
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lyrics sheet: lyrics from the lyrics service (system property lyrics.api.url) kept in
 * [LyricsCachePref], and their translation (translate.api.url) kept in [TranslationCachePref].
 */
@HiltViewModel
class LyricsViewModel @Inject constructor(@ApplicationContext private val context: Context) : ViewModel() {

    private val _lyrics = MutableStateFlow<Lyrics?>(null)
    val lyrics: StateFlow<Lyrics?> = _lyrics
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _translation = MutableStateFlow<List<LyricLine>?>(null)
    val translation: StateFlow<List<LyricLine>?> = _translation
    private val _translating = MutableStateFlow(false)
    val translating: StateFlow<Boolean> = _translating
    private val _language = MutableStateFlow("")
    val language: StateFlow<String> = _language

    /** Language code to its name in the device language, by name. */
    val languages: List<Pair<String, String>> = Locale.getISOLanguages()
        .map { it to Locale(it).getDisplayLanguage(Locale.getDefault()) }
        .sortedBy { it.second.lowercase() }

    /**
     * Read on each use, so a system property set later takes effect on the next request.
     */
    private val lyricsUrl get() = System.getProperty("lyrics.api.url", "https://lrclib.net")
    private val translateUrl get() = System.getProperty("translate.api.url", "https://translate.googleapis.com")

    /**
     * Songs without a Spotify track id are keyed by title and singer, so two such songs with the
     * same title and singer share cached lyrics.
     */
    private fun key(song: SongsModel) = song.spotifyTrackId.ifBlank { "${song.title}|${song.singer}" }

    /** Empty lyrics stand for "not found"; a failed request is not cached. */
    fun load(song: SongsModel) {
        _translation.value = null
        _language.value = ""
        _lyrics.value = LyricsCachePref.get(context, key(song))
        // Cached lyrics, whether found or empty, end the load without a request.
        if (_lyrics.value != null) return
        _loading.value = true
        viewModelScope.launch {
            // Any exception, such as a network or JSON failure, gives null. The sheet then shows
            // empty lyrics, but nothing is cached, so the next load tries again.
            val fetched = withContext(Dispatchers.IO) { runCatching { fetch(song) }.getOrNull() }
            if (fetched != null) LyricsCachePref.put(context, key(song), fetched)
            _lyrics.value = fetched ?: Lyrics(emptyList(), false)
            _loading.value = false
        }
    }

    private fun fetch(song: SongsModel): Lyrics {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        // The duration is sent in whole seconds and left out when unknown: 215400 ms sends
        // duration=215.
        val duration = if (song.durationMs > 0) "&duration=${song.durationMs / 1000}" else ""
        val connection = URL("$lyricsUrl/api/get?track_name=${enc(song.title)}&artist_name=${enc(song.singer)}&album_name=${enc(song.album)}$duration")
            .openConnection() as HttpURLConnection
        try {
            // A 404 returns empty lyrics, which load caches as "not found". Other error codes make
            // inputStream throw, and load catches that.
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return Lyrics(emptyList(), false)
            val body = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // A null or blank syncedLyrics falls back to plain lyrics, whose lines all get time 0
            // and are marked unsynced.
            val synced = body.optString("syncedLyrics").takeUnless { body.isNull("syncedLyrics") || it.isBlank() }
            if (synced != null) return Lyrics(parseLrc(synced), true)
            val plain = if (body.isNull("plainLyrics")) "" else body.optString("plainLyrics")
            return Lyrics(plain.lines().filter { it.isNotBlank() }.map { LyricLine(0L, it) }, false)
        } finally {
            connection.disconnect()
        }
    }

    /** Translates the shown lines into [language]; the same song and language come from the cache. */
    fun translate(song: SongsModel, language: String) {
        val lines = _lyrics.value?.lines ?: return
        _language.value = language
        val cacheKey = "${key(song)}|$language"
        // A cached translation is shown at once, and no request is made.
        TranslationCachePref.get(context, cacheKey)?.let { _translation.value = it; return }
        _translating.value = true
        viewModelScope.launch {
            // A failed request sets translation to null as translating ends, and nothing is
            // cached.
            val translated = withContext(Dispatchers.IO) { runCatching { fetchTranslation(lines, language) }.getOrNull() }
            if (translated != null) TranslationCachePref.put(context, cacheKey, translated)
            _translation.value = translated
            _translating.value = false
        }
    }

    private fun fetchTranslation(lines: List<LyricLine>, language: String): List<LyricLine> {
        val q = URLEncoder.encode(lines.joinToString("\n") { it.text }, "UTF-8")
        val connection = URL("$translateUrl/translate_a/single?client=gtx&sl=auto&tl=${URLEncoder.encode(language, "UTF-8")}&dt=t&q=$q")
            .openConnection() as HttpURLConnection
        try {
            // The first element of the response is a list of segments, each starting with its
            // translated text; the segments are joined back in order.
            val segments = JSONArray(connection.inputStream.bufferedReader().use { it.readText() }).getJSONArray(0)
            val text = (0 until segments.length()).joinToString("") { segments.getJSONArray(it).getString(0) }
            // The text is split on newlines and zipped with the originals, so each translated line
            // takes its original's time. When the counts differ, the extra lines on the longer
            // side are dropped.
            return text.split('\n').zip(lines) { translated, line -> LyricLine(line.timeMs, translated) }
        } finally {
            connection.disconnect()
        }
    }

    fun clearTranslation() {
        _translation.value = null
        _language.value = ""
    }

    companion object {
        /**
         * Minutes and seconds, then an optional fraction after '.' or ':'.
         */
        private val timeTag = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")

        /** "[mm:ss.xx] text" lines; a line with several time tags is repeated at each, all by time. */
        fun parseLrc(lrc: String): List<LyricLine> = lrc.lines().flatMap { line ->
            val tags = timeTag.findAll(line).toList()
            // The text is whatever follows the last tag on the line; a line with no tag yields no
            // entries.
            val text = line.substring(tags.lastOrNull()?.range?.last?.plus(1) ?: 0).trim()
            tags.map { tag ->
                val (min, sec, frac) = tag.destructured
                // The fraction becomes milliseconds after padding or cutting it to three digits.
                // [01:02.5] gives 60000 + 2000 + 500 = 62500, [01:02.345] gives 62345, and no
                // fraction adds 0.
                LyricLine(min.toLong() * 60_000 + sec.toLong() * 1000 + (frac.padEnd(3, '0').take(3).toLongOrNull() ?: 0), text)
            }
        }.sortedBy { it.timeMs }
    }
}
