package by.calritra.spotishkafly.ui.screens

import android.content.Context
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import noxid.fox.sckit.VMPPBridge

/**
 * Обработчик нажатия на песню; логика выполняется через VMPPBridge, которому передается этот объект.
 */
class SongClickAction(
    private val playerViewModel: PlayerViewModel,
    private val song: SongsModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The argument array holds only this object; the song, view model and context are not
        // passed separately.
        VMPPBridge.invoke(864, arrayOf<Any>(this))
    }
}
