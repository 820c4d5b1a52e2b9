/*
 * Keeps one song's alternative stream in step with the stored preference. load reads it, and every
 * setter goes through set, which writes the preference and then the current flow. A YouTube search
 * fills results while searching is true. preview plays a resolved video url in a private ExoPlayer
 * that stopPreview releases, and onCleared calls stopPreview so no preview player outlives the
 * view model. previewing holds the id of the video being fetched or played, and a late answer for
 * an id no longer previewed is dropped.
 */
package by.calritra.spotishkafly.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.AlternativeStream
import by.calritra.spotishkafly.data.preferences.getAlternativeStream
import by.calritra.spotishkafly.data.preferences.setAlternativeStream
import com.obdenix.innertube.YouTube
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The alternative stream of a song (stored under the song's url, where the player looks when it
 * resolves the song): a YouTube video, from a link or a search whose results can be previewed, or a
 * local file.
 */
@HiltViewModel
class AlternativeSearchViewModel @Inject constructor(@ApplicationContext private val context: Context) : ViewModel() {

    private val _current = MutableStateFlow<AlternativeStream?>(null)
    val current: StateFlow<AlternativeStream?> = _current
    private val _results = MutableStateFlow<List<YouTube.SearchResult>?>(null)
    val results: StateFlow<List<YouTube.SearchResult>?> = _results
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching
    /** The video id being previewed. */
    private val _previewing = MutableStateFlow<String?>(null)
    val previewing: StateFlow<String?> = _previewing

    /**
     * At most one preview player exists at a time, because preview stops the old one before
     * starting another.
     */
    private var previewPlayer: ExoPlayer? = null

    fun load(song: SongsModel) {
        _current.value = getAlternativeStream(context, song.url)
    }

    /**
     * Writing the preference before the flow keeps the shown stream equal to what is stored; a
     * null stream removes the stored entry.
     */
    private fun set(song: SongsModel, stream: AlternativeStream?) {
        setAlternativeStream(context, song.url, stream)
        _current.value = stream
    }

    /** False, and nothing stored, when [link] is no YouTube video link. */
    fun setYouTubeLink(song: SongsModel, link: String): Boolean {
        // The id is taken from the trimmed link, and the trimmed link is also kept as the label.
        val videoId = videoId(link.trim()) ?: return false
        set(song, AlternativeStream(AlternativeStream.TYPE_YOUTUBE, videoId, link.trim()))
        return true
    }

    fun setYouTube(song: SongsModel, result: YouTube.SearchResult) {
        set(song, AlternativeStream(AlternativeStream.TYPE_YOUTUBE, result.videoId, result.title))
    }

    fun setLocal(song: SongsModel, uri: Uri) {
        // Wrapped in runCatching because the call throws when the uri offers no persistable
        // permission; the file is stored either way.
        runCatching { context.contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // The display name comes from the first row of the provider's query. With no cursor or no
        // row, the uri's last path segment names it, or an empty string if there is none.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        set(song, AlternativeStream(AlternativeStream.TYPE_LOCAL, uri.toString(), name ?: uri.lastPathSegment.orEmpty()))
    }

    fun clear(song: SongsModel) = set(song, null)

    fun search(query: String) {
        // A blank query starts no search and leaves the previous results in place.
        if (query.isBlank()) return
        _searching.value = true
        viewModelScope.launch {
            // A failed search gives an empty list rather than null, so the screen can tell "no
            // results" from "not searched yet".
            _results.value = YouTube.searchVideos(query).getOrNull().orEmpty()
            _searching.value = false
        }
    }

    fun preview(videoId: String) {
        stopPreview()
        _previewing.value = videoId
        viewModelScope.launch {
            val url = YouTube.player(videoId).getOrNull()
            // By the time the url arrives, another video may be previewing or the preview may have
            // stopped; then nothing plays, and previewing is cleared only if it still names this
            // video. For example, with preview("a") then preview("b") before "a" resolves, the
            // coroutine for "a" sees "b" and returns without touching it.
            if (url == null || _previewing.value != videoId) {
                if (_previewing.value == videoId) _previewing.value = null
                return@launch
            }
            previewPlayer = ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                play()
            }
        }
    }

    fun stopPreview() {
        previewPlayer?.release()
        previewPlayer = null
        _previewing.value = null
    }

    override fun onCleared() = stopPreview()

    companion object {
        private val idPattern = Regex("^[A-Za-z0-9_-]{11}$")

        /** The video id of a watch, short, embed or shorts link; null for anything else. */
        fun videoId(link: String): String? {
            val uri = Uri.parse(link)
            val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.")?.removePrefix("music.") ?: return null
            val id = when {
                host == "youtu.be" -> uri.pathSegments.firstOrNull()
                host != "youtube.com" -> null
                uri.path == "/watch" -> uri.getQueryParameter("v")
                uri.pathSegments.size >= 2 && uri.pathSegments[0] in setOf("embed", "shorts", "live") -> uri.pathSegments[1]
                else -> null
            }
            // Only an 11-character id of letters, digits, '_' and '-' is accepted. For example,
            // youtu.be/abcdefghijk?t=5 gives abcdefghijk, while youtube.com/watch?v=abc gives
            // null.
            return id?.takeIf { idPattern.matches(it) }
        }
    }
}
