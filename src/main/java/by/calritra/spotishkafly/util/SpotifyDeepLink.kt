/*
 * Turns a Spotify link, taken from an Intent's data, a Uri or a raw string, into a typed
 * SpotifyDeepLink that carries only the item id, or null when the link is not recognised. Every
 * entry point funnels into parseUrlString. It splits colon-style "spotify:" URIs on colons and
 * other accepted links on slashes, after an exact host check. parseSegments then picks the link
 * kind from the first path keyword.
 */
package by.calritra.spotishkafly.util

import android.content.Intent
import android.net.Uri
import noxid.fox.sckit.VMPPBridge

/**
 * Each subclass holds the id exactly as it appeared in the link, with its case kept and no check
 * of its format.
 */
sealed class SpotifyDeepLink {

    data class Track(val id: String) : SpotifyDeepLink()

    data class Playlist(val id: String) : SpotifyDeepLink()

    data class Album(val id: String) : SpotifyDeepLink()

    data class Artist(val id: String) : SpotifyDeepLink()

    data class Show(val id: String) : SpotifyDeepLink()

    data class Episode(val id: String) : SpotifyDeepLink()

    companion object {
        fun parse(intent: Intent?): SpotifyDeepLink? {
            // A null intent or an intent without data yields null rather than an exception.
            val uri = intent?.data ?: return null
            return parse(uri)
        }

        fun parse(uri: Uri): SpotifyDeepLink? {
            return parseUrlString(uri.toString())
        }

        fun parseUrlString(urlString: String?): SpotifyDeepLink? {
            if (urlString.isNullOrBlank()) return null
            val clean = urlString.trim()
            // The lowercased copy is only for prefix tests; segments are cut from the trimmed
            // original so ids keep their case.
            val lower = clean.lowercase()

            if (lower.startsWith("spotify:")) {
                // For example, "spotify:kind:abc?si=1" becomes ["kind", "abc"]; empty pieces from
                // doubled colons are dropped.
                val segments = clean.substringAfter("spotify:")
                    .substringBefore('?')
                    .split(":")
                    .filter { it.isNotBlank() }
                return parseSegments(segments)
            }

            if (lower.startsWith(VMPPBridge.decryptString(21045)) || lower.startsWith(VMPPBridge.decryptString(21038))) {
                val withoutQueryAndFragment = clean.substringBefore('?').substringBefore('#')
                val schemeIndex = withoutQueryAndFragment.indexOf(VMPPBridge.decryptString(27569))
                if (schemeIndex == -1) return null

                // Skips three characters from the start of the matched separator to reach the
                // host.
                val afterScheme = withoutQueryAndFragment.substring(schemeIndex + 3)
                val firstSlashIndex = afterScheme.indexOf('/')
                // A link with a host but no path is rejected, since no id could follow.
                if (firstSlashIndex == -1) return null

                // Only links whose host is in this set are accepted
                val hostPort = afterScheme.substring(0, firstSlashIndex).lowercase()
                val allowedHosts = setOf(
                    VMPPBridge.decryptString(27827),
                    VMPPBridge.decryptString(29205),
                    VMPPBridge.decryptString(29211),
                    VMPPBridge.decryptString(27834),
                    VMPPBridge.decryptString(29244),
                    VMPPBridge.decryptString(29279),
                    VMPPBridge.decryptString(29168),
                    VMPPBridge.decryptString(29176),
                )
                if (!allowedHosts.contains(hostPort)) return null

                val path = afterScheme.substring(firstSlashIndex)
                // For example, "/kind/abc/" becomes ["kind", "abc"]; leading, trailing or doubled
                // slashes leave no empty segments.
                val segments = path.split("/").filter { it.isNotBlank() }
                return parseSegments(segments)
            }

            return null
        }

        private fun parseSegments(rawSegments: List<String>): SpotifyDeepLink? {
            // Locale prefixes such as "intl-xx" are skipped
            val segments = rawSegments.filterNot { it.lowercase().startsWith("intl-") }
            // At least a keyword and an id are required; the rules below check in order and the
            // first match wins, ignoring any segments after the id.
            if (segments.size < 2) return null

            if (segments.size >= 2 && segments[0].equals(VMPPBridge.decryptString(2954), ignoreCase = true)) {
                return Track(segments[1])
            }

            // Four-segment form where the third segment is the playlist keyword: [a, b, playlist,
            // id] yields Playlist(id); shorter lists fall through.
            if (segments.size >= 4 && segments[0].equals(VMPPBridge.decryptString(2950), ignoreCase = true) && segments[2].equals(VMPPBridge.decryptString(2952), ignoreCase = true)) {
                return Playlist(segments[3])
            }

            if (segments.size >= 2 && segments[0].equals(VMPPBridge.decryptString(2952), ignoreCase = true)) {
                return Playlist(segments[1])
            }

            if (segments.size >= 2 && segments[0].equals(VMPPBridge.decryptString(725), ignoreCase = true)) {
                return Album(segments[1])
            }

            if (segments.size >= 2 && segments[0].equals(VMPPBridge.decryptString(27057), ignoreCase = true)) {
                return Artist(segments[1])
            }

            if (segments.size >= 2 && segments[0].equals(VMPPBridge.decryptString(542), ignoreCase = true)) {
                return Show(segments[1])
            }

            if (segments.size >= 2 && segments[0].equals(VMPPBridge.decryptString(29143), ignoreCase = true)) {
                return Episode(segments[1])
            }

            // An unknown first keyword gives null.
            return null
        }
    }
}
