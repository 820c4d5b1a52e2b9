/*
 * Turns a press and drag on a scrollbar track into scrolling of a ScrollState: the pointer's
 * vertical position, as a fraction of the container height, picks the matching scroll offset.
 * Events are read in the Initial pass and consumed, so this handler sees them before child
 * handlers do. The caller's UI can read isDragging and dragFraction, which are set on press and
 * updated on each move.
 */
package by.calritra.spotishkafly.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

internal class FastScrollbarDragHandler(
    private val containerHeightPx: Float,
    private val state: ScrollState,
    private val coroutineScope: CoroutineScope,
    private val isDragging: MutableState<Boolean>,
    private val dragFraction: MutableFloatState
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                val firstChange = event.changes.firstOrNull { it.pressed }
                if (firstChange != null) {
                    firstChange.consume()
                    isDragging.value = true

                    var currentPosition = firstChange.position
                    var currentFraction = (currentPosition.y / containerHeightPx).coerceIn(0f, 1f)
                    dragFraction.floatValue = currentFraction
                    // The fraction maps linearly onto 0..maxValue. For example, with
                    // containerHeightPx 800 and y 200 the fraction is 0.25, so a maxValue of 1000
                    // gives offset 250; a touch above the track clamps to 0.
                    val startTarget = (state.maxValue * currentFraction).roundToInt().coerceIn(0, state.maxValue)
                    // The scroll is launched rather than awaited, so the loop keeps reading
                    // pointer events while scrolling runs.
                    coroutineScope.launch { state.scrollTo(startTarget) }

                    var pointerId = firstChange.id
                    // Follow the tracked pointer; fall back to the first change if it is gone. The
                    // drag also ends when this input is cancelled mid-drag.
                    try {
                        while (true) {
                            val dragEvent = awaitPointerEvent(pass = PointerEventPass.Initial)
                            val change = dragEvent.changes.firstOrNull { it.id == pointerId }
                                ?: dragEvent.changes.firstOrNull()
                            // A released pointer, or an event with no changes, ends the drag, and
                            // the outer loop goes back to waiting for a new press.
                            if (change == null || !change.pressed) {
                                break
                            }
                            change.consume()
                            pointerId = change.id
                            currentPosition = change.position
                            currentFraction = (currentPosition.y / containerHeightPx).coerceIn(0f, 1f)
                            dragFraction.floatValue = currentFraction
                            val target = (currentFraction * state.maxValue).roundToInt().coerceIn(0, state.maxValue)
                            coroutineScope.launch { state.scrollTo(target) }
                        }
                    } finally {
                        // Runs however the inner loop exits, so the flag is cleared on release as
                        // well as on cancellation.
                        isDragging.value = false
                    }
                }
            }
        }
    }
}
