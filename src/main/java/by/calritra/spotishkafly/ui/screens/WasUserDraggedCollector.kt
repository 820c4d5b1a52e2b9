/*
 * Turns drag interactions into a boolean flag: Start sets it, Cancel clears it, and every other
 * interaction leaves it alone.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

class WasUserDraggedCollector(
    private val wasUserDraggedState: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Stop leaves the flag true, so a later index emission can still tell that the change came
        // from a drag. A consumer such as QueueIndexCollector clears it after reading.
        when (interaction) {
            is DragInteraction.Start -> wasUserDraggedState.value = true
            is DragInteraction.Cancel -> wasUserDraggedState.value = false
            is DragInteraction.Stop -> Unit
            else -> Unit
        }
    }
}
