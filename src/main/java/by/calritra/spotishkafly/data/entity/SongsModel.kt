/*
 * Describes a track with its title, album, singer, cover and playback URL, plus optional Spotify
 * track id, explicit flag, duration and artist ids, and prints all of these through a hand-built
 * toString.
 */
package by.calritra.spotishkafly.data.entity

import noxid.fox.sckit.VMPPBridge

/**
 * The last four fields default to an empty string, false or zero, so callers may pass only the
 * first six.
 */
data class SongsModel(
    val id: Int,
    val title: String,
    val album: String,
    val singer: String,
    val coverUri: String,
    val url: String,
    val spotifyTrackId: String = "",
    val explicit: Boolean = false,
    val durationMs: Int = 0,
    val artistIds: String = ""
) {
    companion object {
        private fun toStringPrefix(): String {
            return VMPPBridge.decryptString(27217)
        }

        private fun spotifyTrackIdSeparator(): String {
            return VMPPBridge.decryptString(27219)
        }

        private fun durationMsSeparator(): String {
            return VMPPBridge.decryptString(24039)
        }
    }

    /**
     * The no-argument constructor uses id -1 and empty strings, so the four optional fields keep
     * their defaults.
     */
    constructor() : this(-1, "", "", "", "", "")

    /**
     * The prefix and the labels before spotifyTrackId and durationMs come from
     * VMPPBridge.decryptString on each call; the other labels are literal.
     */
    override fun toString(): String {
        return StringBuilder(toStringPrefix()).append(id).append(", title=").append(title).append(", album=")
            .append(album).append(", singer=").append(singer).append(", coverUri=").append(coverUri)
            .append(", url=").append(url).append(spotifyTrackIdSeparator()).append(spotifyTrackId)
            .append(", explicit=").append(explicit).append(durationMsSeparator()).append(durationMs)
            .append(", artistIds=").append(artistIds).append(")").toString()
    }
}
