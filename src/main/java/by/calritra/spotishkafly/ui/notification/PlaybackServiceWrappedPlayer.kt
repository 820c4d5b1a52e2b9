package by.calritra.spotishkafly.ui.notification

import androidx.annotation.OptIn
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

import by.calritra.spotishkafly.di.SongPlayer

@OptIn(UnstableApi::class)
class PlaybackServiceWrappedPlayer(
    player: Player,
    private val service: PlaybackService
) : ForwardingPlayer(player) {
    /**
     * Next, previous and play/pause are always advertised, so controllers show them even when the
     * wrapped player lacks them.
     */
    override fun getAvailableCommands(): Player.Commands {
        return super.getAvailableCommands().buildUpon()
            .add(Player.COMMAND_SEEK_TO_NEXT)
            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .add(Player.COMMAND_PLAY_PAUSE)
            .build()
    }

    /**
     * Must list the same commands as getAvailableCommands above.
     */
    override fun isCommandAvailable(command: Int): Boolean {
        return when (command) {
            Player.COMMAND_PLAY_PAUSE,
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> true
            else -> super.isCommandAvailable(command)
        }
    }

    /**
     * Listeners (the session, which tells its controllers) hear the commands above when the wrapped
     * player's change, not the wrapped player's own.
     */
    override fun addListener(listener: Player.Listener) = super.addListener(CommandsListener(this, listener))

    override fun removeListener(listener: Player.Listener) = super.removeListener(CommandsListener(this, listener))

    private data class CommandsListener(val player: Player, val listener: Player.Listener) : Player.Listener by listener {
        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) = listener.onAvailableCommandsChanged(player.availableCommands)
    }

    /**
     * Always true so next and previous stay enabled at queue ends.
     */
    override fun hasNextMediaItem(): Boolean = true

    override fun hasPreviousMediaItem(): Boolean = true

    /**
     * Play and pause go to SongPlayer, not the wrapped player.
     */
    override fun play() = SongPlayer.play()

    override fun pause() = SongPlayer.pause()

    override fun seekToNext() = service.advance(true)

    override fun seekToNextMediaItem() = service.advance(true)

    override fun seekToPrevious() = service.advance(false)

    override fun seekToPreviousMediaItem() = service.advance(false)
}
