package by.calritra.spotishkafly.data.entity

/**
 * One line of lyrics and the time in milliseconds at which it starts.
 */
data class LyricLine(
    val timeMs: Long,
    val text: String,
)
