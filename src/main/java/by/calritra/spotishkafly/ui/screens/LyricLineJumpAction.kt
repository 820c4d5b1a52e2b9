/*
 * Action that calls jumpTo with its lyric line's start time.
 */
package by.calritra.spotishkafly.ui.screens

import by.calritra.spotishkafly.data.entity.LyricLine

internal class LyricLineJumpAction(private val line: LyricLine) : () -> Unit {
    override fun invoke() {
        jumpTo(line.timeMs)
    }
}
