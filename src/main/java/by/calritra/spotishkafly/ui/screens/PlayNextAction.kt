package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.widget.Toast
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

/**
 * Ставит песню следующей в очереди (свайп по строке).
 */
class PlayNextAction(
    private val playerViewModel: PlayerViewModel,
    private val song: SongsModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The song goes in right after the current one; a toast names it.
        playerViewModel.playNext(song)
        Toast.makeText(context, context.getString(R.string.song_will_play_next, song.title), Toast.LENGTH_SHORT).show()
    }
}
