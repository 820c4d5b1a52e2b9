/*
 * Renders one row of a playlist's lazy song list as a Compose item lambda. For the row at the
 * given index, it takes the song from items and tints it with the palette colour when its id
 * matches the playlist view model's current song id. It then wraps a SwipeContent body in
 * SwipeToPlayNextWrapper. The swipe action is a PlayNextCallback kept in the composer's remembered
 * slot and rebuilt only when the player view model, song or context instance changes. The composer
 * may skip the whole row when both arguments are reported unchanged.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.components.SwipeToPlayNextWrapper
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlaylistViewModel
import noxid.fox.sckit.VMPPBridge

/**
 * The constructor values are captured once and shared by every row: items is indexed directly,
 * while filteredSongs is only passed on to SwipeContent.
 */
class PlaylistSongItem(
    private val items: List<SongsModel>,
    private val playlistViewModel: PlaylistViewModel,
    private val playerViewModel: PlayerViewModel,
    private val context: Context,
    private val filteredSongs: List<SongsModel>,
    private val playlist: AlbumsModel,
    private val menuSongDelegate: MutableState<SongsModel?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(it: LazyItemScope, index: Int, composer: Composer, dirty1: Int) {
        var dirty1 = dirty1
        sourceInformation(
            composer,
            VMPPBridge.decryptString(5080)
        )
        // Unless the caller already set bits 1–2, marks the item scope as changed (4) or unchanged
        // (2).
        if (((((dirty1) and (6))) == (0)))
            dirty1 = dirty1 or (
                    if (composer.changed(it)) (4) else (2)
                    )
        // Does the same for index in bits 4–5, using 32 for changed and 16 for unchanged.
        if (((((dirty1) and (48))) == (0)))
            dirty1 = dirty1 or (
                    if (composer.changed(index)) (32) else (16)
                    )
        // The row runs unless the masked bits equal 146. For example, scope unchanged (2), index
        // unchanged (16) and bit 128 set with bit 0 clear give 146, so the composer may skip to
        // the group end.
        if (composer.shouldExecute(
                (dirty1 and 147) != 146,
                (dirty1 and 1)
            )
        ) {
            if (isTraceInProgress())
                traceEventStart(
                    2039820996,
                    dirty1,
                    -1,
                    VMPPBridge.decryptString(5106)
                )
            // index must lie within items, or this lookup throws.
            val song: SongsModel = items[index]
            composer.startReplaceGroup(-655533625)
            sourceInformation(
                composer,
                VMPPBridge.decryptString(28482)
            )
            // A value that is not a Number makes this cast throw.
            val isCurrent: Boolean =
                song.id == (playlistViewModel.currentSongId.value as Number).toInt()
            val itemColor: Color
            if (isCurrent) {
                itemColor =
                    Color(AppPalette.toArgb())
            } else {
                itemColor = Color.White
            }
            sourceInformationMarkerStart(
                composer,
                -2099352620,
                VMPPBridge.decryptString(28484)
            )
            // The non-short-circuiting or means all three changedInstance checks run on every
            // pass.
            val changed: Boolean = composer.changedInstance(
                playerViewModel
            ) or
                    composer.changedInstance(song) or
                    composer.changedInstance(context)
            var value: Any? = composer.rememberedValue()
            // Composer.Empty means nothing is remembered yet. The new callback is stored so later
            // recompositions with the same three instances reuse it.
            if (changed || (value === Composer.Empty)) {
                val callback: () -> Unit = PlayNextCallback(
                    playerViewModel,
                    song,
                    context
                )
                composer.updateRememberedValue(callback)
                value =
                    callback
            }
            @Suppress("UNCHECKED_CAST")
            val onPlayNext: () -> Unit =
                value as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The content lambda receives the itemColor computed above, so the highlight follows
            // currentSongId.
            SwipeToPlayNextWrapper(
                onPlayNext,
                (rememberComposableLambda(
                    1898098744,
                    true,
                    (SwipeContent(song, playlistViewModel, filteredSongs, index, playlist, context, menuSongDelegate, itemColor)),
                    composer,
                    54
                )),
                composer,
                48
            )
            // Closes the replace group opened before the song lookup, keeping the composer's group
            // nesting balanced before tracing ends.
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
