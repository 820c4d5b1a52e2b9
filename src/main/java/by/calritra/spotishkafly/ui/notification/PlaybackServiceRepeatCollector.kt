/*
 * Rebuilds the media session's custom layout from each repeat mode it receives; nothing happens
 * while the service has no session.
 */
package by.calritra.spotishkafly.ui.notification

import by.calritra.spotishkafly.di.RepeatMode

import kotlinx.coroutines.flow.FlowCollector

class PlaybackServiceRepeatCollector(private val service: PlaybackService) : FlowCollector<RepeatMode> {
    override suspend fun emit(mode: RepeatMode) {
        service.mediaSession?.setCustomLayout(service.buildCustomLayout(mode))
    }
}
