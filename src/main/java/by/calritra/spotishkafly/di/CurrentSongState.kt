/*
 * Holds the now-playing song, its queue and the player flags as Compose state. Screens read it
 * through read-only views and change it only through its methods. Constructing it sets
 * SongPlayer.boundState, so the player's listener writes playing, buffering and error updates into
 * this instance. playSongAt records the queue and song, then hands the song's url to
 * SongPlayer.playSong. skip picks a neighbour by the repeat mode and goes through playSongAt.
 */
package by.calritra.spotishkafly.di

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.isSongLiked
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The song the app plays, its queue and what the player is doing, shared by every screen, the view
 * models and the playback service. Creating it binds it to [SongPlayer].
 */
@Singleton
class CurrentSongState @Inject constructor() {
    private val title = mutableStateOf("")
    private val singer = mutableStateOf("")
    private val coverUri = mutableStateOf("")
    private val album = mutableStateOf("")
    private val playing = mutableStateOf(false)
    private val id = mutableIntStateOf(-1)
    private val index = mutableIntStateOf(0)
    private val songs = mutableStateOf<List<SongsModel>>(emptyList())
    private val liked = mutableStateOf(false)
    private val resolving = mutableStateOf(false)
    private val buffering = mutableStateOf(false)
    private val error = mutableStateOf<String?>(null)
    private val repeat = MutableStateFlow(RepeatMode.OFF)

    val currentSongTitle: State<String> = title
    val currentSongSinger: State<String> = singer
    val currentSongCoverUri: State<String> = coverUri
    val currentSongAlbum: State<String> = album
    val currentSongPlayingState: State<Boolean> = playing
    val currentSongId: State<Int> = id
    val currentSongIndex: State<Int> = index
    val queue: State<List<SongsModel>> = songs
    val likeState: State<Boolean> = liked
    val isResolving: State<Boolean> = resolving
    val isBuffering: State<Boolean> = buffering
    val resolveError: State<String?> = error
    val repeatMode: StateFlow<RepeatMode> = repeat

    init {
        SongPlayer.boundState = this
    }

    /**
     * index should be the song's position in the queue. skip falls back to it, and SongPlayer's
     * position watch saves only when queue[index] is the loaded song.
     */
    fun updateSongState(coverUri: String, title: String, singer: String, playing: Boolean, id: Int, index: Int, album: String) {
        this.coverUri.value = coverUri
        this.title.value = title
        this.singer.value = singer
        this.playing.value = playing
        this.id.intValue = id
        this.index.intValue = index
        this.album.value = album
    }

    /**
     * SongPlayer's position watch compares the queue by reference, so each new list instance is
     * saved again as the last queue.
     */
    fun updateQueue(queue: List<SongsModel>) {
        songs.value = queue
    }

    fun updateLikeState(liked: Boolean) {
        this.liked.value = liked
    }

    fun setPlaying(playing: Boolean) {
        this.playing.value = playing
    }

    fun updateResolveError(message: String?) {
        error.value = message
    }

    fun updateResolving(resolving: Boolean) {
        this.resolving.value = resolving
    }

    fun updateBuffering(buffering: Boolean) {
        this.buffering.value = buffering
    }

    fun cycleRepeatMode() {
        repeat.value = repeat.value.next()
    }

    /** Makes queue[index] the current song and starts it. */
    fun playSongAt(queue: List<SongsModel>, index: Int, context: Context) {
        // An index outside the queue does nothing and leaves the old queue in place.
        val song = queue.getOrNull(index) ?: return
        // The queue is set before playback starts because SongPlayer.songFor finds the song by url
        // in this queue, for history and for the media item's title, artist and artwork.
        updateQueue(queue)
        updateSongState(song.coverUri, song.title, song.singer, true, song.id, index, song.album)
        updateLikeState(isSongLiked(context, song.id.toString()))
        SongPlayer.playSong(song.url, context, "song/${song.id}")
    }

    /**
     * The next or previous song of the queue; with repeat ALL the queue wraps around, otherwise
     * nothing happens past either end.
     */
    fun skip(context: Context, forward: Boolean) {
        val list = songs.value
        if (list.isEmpty()) return
        // The playing song is found by id, so a reordered queue still skips from it. When no entry
        // matches, the stored index is used.
        val current = list.indexOfFirst { it.id == id.intValue }.takeIf { it >= 0 } ?: index.intValue
        var target = if (forward) current + 1 else current - 1
        // Example with 3 songs: forward from 2 gives 3. ALL wraps that to 0, while OFF or ONE
        // leave it out of range, so nothing plays. Back from 0 gives -1, which ALL wraps to 2.
        if (repeat.value == RepeatMode.ALL) target = (target + list.size) % list.size
        if (target in list.indices) playSongAt(list, target, context)
    }
}
