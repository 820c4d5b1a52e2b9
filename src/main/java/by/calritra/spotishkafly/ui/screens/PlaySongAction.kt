/*
 * Bundles a song, its index, the filtered list and the playlist so that invoking it as a
 * no-argument callback queues the list, records the song's state, then starts playback.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.viewmodel.PlaylistViewModel

/**
 * Обновляет очередь и состояние песни, затем запускает воспроизведение выбранной песни плейлиста.
 */
class PlaySongAction(
    private val playlistViewModel: PlaylistViewModel,
    private val filteredSongs: List<SongsModel>,
    private val song: SongsModel,
    private val index: Int,
    private val playlist: AlbumsModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        playlistViewModel.updateQueue(filteredSongs)
        playlistViewModel.updateSongState(
            song.coverUri,
            song.title,
            song.singer,
            true,
            song.id,
            index,
            playlist.name
        )
        // Playback starts only after the queue and state are updated; the tag is built from the
        // song id, so id 7 gives song/7.
        SongPlayer.playSong(song.url, context, "song/${song.id}")
    }
}
