package com.obdenix.spotify

/**
 * Client for track canvases (short looping videos); the app only sets its logger so far.
 */
object SpotifyCanvas {

    private var logger: (tag: String, message: String) -> Unit = { _, _ -> }

    fun setLogger(logger: (tag: String, message: String) -> Unit) {
        this.logger = logger
    }
}
