/*
 * Holds a MutableState<Color> and, when invoked as a (Color) -> Unit callback, overwrites its
 * value with the given color.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Записывает полученный цвет в состояние доминирующего цвета.
 */
class DominantColorUpdater(
    private val dominantColor: MutableState<Color>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        dominantColor.value = color
    }
}
