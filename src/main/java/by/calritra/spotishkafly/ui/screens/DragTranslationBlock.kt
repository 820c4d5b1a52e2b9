/*
 * Shifts a graphics layer vertically by the drag offset while dragging, and leaves it untranslated
 * otherwise.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragTranslationBlock(private val isDragging: Boolean, private val dragOffsetState: MutableFloatState) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.translationY = if (isDragging) dragOffsetState.floatValue else 0f
    }
}
