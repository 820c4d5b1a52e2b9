/*
 * Holds lyric lines with a synced flag; isEmpty checks the line list.
 */
package by.calritra.spotishkafly.data.entity

data class Lyrics(
    val lines: List<LyricLine>,
    val synced: Boolean
) {
    val isEmpty: Boolean get() = lines.isEmpty()
}
