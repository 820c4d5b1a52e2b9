/*
 * Captures one song and a nullable song state; invoking it as a no-argument callback stores that
 * song in the state.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableState
import by.calritra.spotishkafly.data.entity.SongsModel

/**
 * Выбирает песню, для которой открывается меню.
 */
class MenuSongSelector(
    private val song: SongsModel,
    private val menuSong: MutableState<SongsModel?>,
) : () -> Unit {
    override fun invoke() {
        menuSong.value = song
    }
}
