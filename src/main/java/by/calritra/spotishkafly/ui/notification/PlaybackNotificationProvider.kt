/*
 * Customises media3's default notification: it sets a small icon and reorders the media buttons
 * the superclass chooses. The ACTION_REPEAT button goes first and ACTION_CLOSE last, the rest stay
 * between in their given order, and any ACTION_NONE button is dropped. Before reordering, it logs
 * the player commands and each button at debug level, with the text pieces fetched from VMPPBridge
 * on every call.
 */
package by.calritra.spotishkafly.ui.notification

import android.util.Log

import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession

import by.calritra.spotishkafly.R

import com.google.common.collect.ImmutableList

import noxid.fox.sckit.VMPPBridge

@UnstableApi
class PlaybackNotificationProvider(
    context: PlaybackService
) : DefaultMediaNotificationProvider(context) {
    init {
        setSmallIcon(R.drawable.ic_spotishkafly_notification)
    }

    override fun getMediaButtons(
        session: MediaSession,
        playerCommands: Player.Commands,
        customLayout: ImmutableList<CommandButton>,
        showPauseButton: Boolean
    ): ImmutableList<CommandButton> {
        // Buttons are never added here, so a repeat or close button missing from the superclass's
        // list is also missing from the result.
        val mediaButtons = super.getMediaButtons(session, playerCommands, customLayout, showPauseButton)

        val commandsMessage = "${commandsLogPrefix()}$playerCommands"
        val tag = logTag()
        Log.d(tag, commandsMessage)
        Log.d(tag, "${buttonCountPrefix()}${mediaButtons.size}")
        mediaButtons.forEach { button ->
            val name = button.displayName
            val action = button.sessionCommand?.customAction
            val command = button.playerCommand
            Log.d(tag, "${buttonInfoPrefix()}$name${buttonActionLabel()}$action${buttonCommandLabel()}$command")
        }

        // find keeps the first match; a second button with the same action is dropped, since the
        // filter below excludes every such button.
        val repeatBtn = mediaButtons.find { it.sessionCommand?.customAction == "ACTION_REPEAT" }
        val closeBtn = mediaButtons.find { it.sessionCommand?.customAction == "ACTION_CLOSE" }

        // Buttons without a session command, such as play or skip, have a null action and stay in
        // this group. Example: [prev, play, next, close, repeat] becomes [repeat, prev, play,
        // next, close].
        val middleButtons = mediaButtons.filter {
            val action = it.sessionCommand?.customAction
            action != "ACTION_REPEAT" && action != "ACTION_CLOSE" && action != "ACTION_NONE"
        }

        // Repeat button first, close button last, the remaining buttons in between.
        return ImmutableList.builder<CommandButton>().apply {
            if (repeatBtn != null) add(repeatBtn)
            addAll(middleButtons)
            if (closeBtn != null) add(closeBtn)
        }.build()
    }

    private companion object {
        private fun commandsLogPrefix(): String = VMPPBridge.decryptString(27791)
        private fun buttonCountPrefix(): String = VMPPBridge.decryptString(27807)
        private fun buttonInfoPrefix(): String = VMPPBridge.decryptString(27810)
        private fun buttonActionLabel(): String = VMPPBridge.decryptString(27812)
        private fun buttonCommandLabel(): String = VMPPBridge.decryptString(27830)
        private fun logTag(): String = VMPPBridge.decryptString(27749)
    }
}
