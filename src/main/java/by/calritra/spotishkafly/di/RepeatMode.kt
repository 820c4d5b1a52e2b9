package by.calritra.spotishkafly.di

/** What happens at the end of a song: go on and stop after the last, loop the queue, or loop the song. */
enum class RepeatMode {
    OFF, ALL, ONE;

    fun next(): RepeatMode = entries[(ordinal + 1) % entries.size]
}
