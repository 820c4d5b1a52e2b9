package by.calritra.spotishkafly.ui.viewmodel

import android.content.Context
import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.navigation.artistRoute
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** The player's view of the current song and its queue, over the shared [CurrentSongState]. */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val currentSongState: CurrentSongState
) : ViewModel() {
    val currentSongTitle: State<String> = currentSongState.currentSongTitle
    val currentSongSinger: State<String> = currentSongState.currentSongSinger
    val currentSongCoverUri: State<String> = currentSongState.currentSongCoverUri
    val currentSongAlbum: State<String> = currentSongState.currentSongAlbum
    val currentSongPlayingState: State<Boolean> = currentSongState.currentSongPlayingState
    val currentSongId: State<Int> = currentSongState.currentSongId
    val currentSongIndex: State<Int> = currentSongState.currentSongIndex
    val queue: State<List<SongsModel>> = currentSongState.queue
    val likeState: State<Boolean> = currentSongState.likeState
    val isResolving: State<Boolean> = currentSongState.isResolving
    val isBuffering: State<Boolean> = currentSongState.isBuffering

    /** Takes the playing flag from the player, when there is one, after the screen was away. */
    fun syncWithPlayer() {
        val player = SongPlayer.player ?: return
        currentSongState.setPlaying(player.playWhenReady)
    }

    fun setPlaying(playing: Boolean) = currentSongState.setPlaying(playing)

    fun updateLikeState(liked: Boolean) = currentSongState.updateLikeState(liked)

    fun updateSongState(coverUri: String, title: String, singer: String, playing: Boolean, id: Int, index: Int, album: String) =
        currentSongState.updateSongState(coverUri, title, singer, playing, id, index, album)

    fun updateQueue(queue: List<SongsModel>) = currentSongState.updateQueue(queue)

    fun playSongAt(queue: List<SongsModel>, index: Int, context: Context) = currentSongState.playSongAt(queue, index, context)

    /** Skips to the next song. */
    fun playNext(context: Context) = currentSongState.skip(context, true)

    fun playPrevious(context: Context) = currentSongState.skip(context, false)

    /** Puts [song] right after the current song (moving it there if it is queued already). */
    fun playNext(song: SongsModel) {
        if (song.id == currentSongId.value) return
        val rest = queue.value.filter { it.id != song.id }
        val current = rest.indexOfFirst { it.id == currentSongId.value }
        setQueue(rest.toMutableList().apply { add(current + 1, song) })
    }

    /** Adds [song] at the end of the queue unless it is queued already. */
    fun addToQueue(song: SongsModel) {
        if (queue.value.any { it.id == song.id }) return
        setQueue(queue.value + song)
    }

    fun moveQueueItem(from: Int, to: Int) {
        val list = queue.value
        if (from !in list.indices || to !in list.indices) return
        setQueue(list.toMutableList().apply { add(to, removeAt(from)) })
    }

    fun removeFromQueue(song: SongsModel) {
        setQueue(queue.value.filter { it.id != song.id })
    }

    /** The queue after an edit, with the current song's index following it. */
    private fun setQueue(list: List<SongsModel>) {
        currentSongState.updateQueue(list)
        val index = list.indexOfFirst { it.id == currentSongId.value }
        if (index >= 0 && index != currentSongIndex.value) {
            updateSongState(currentSongCoverUri.value, currentSongTitle.value, currentSongSinger.value,
                currentSongPlayingState.value, currentSongId.value, index, currentSongAlbum.value)
        }
    }

    /**
     * Opens the first artist of the song: its Spotify id from the queued song with that track id
     * when known, with the first name of [singer].
     */
    fun goToArtist(spotifyTrackId: String, singer: String, onRoute: (String) -> Unit) {
        val name = singer.split(",").first().trim()
        val artistId = queue.value.firstOrNull { it.spotifyTrackId == spotifyTrackId && spotifyTrackId.isNotBlank() }
            ?.artistIds?.split(",")?.first()?.trim().orEmpty()
        onRoute(artistRoute(name, artistId))
    }
}
