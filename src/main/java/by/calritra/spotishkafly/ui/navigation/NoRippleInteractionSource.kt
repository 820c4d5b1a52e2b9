/*
 * Interaction source that drops every interaction it is given, so a component using it never sees
 * a press and draws no ripple.
 */
package by.calritra.spotishkafly.ui.navigation

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class NoRippleInteractionSource : MutableInteractionSource {
    override val interactions: Flow<Interaction> = emptyFlow()

    override suspend fun emit(interaction: Interaction) {}

    /**
     * Reports success even though nothing is stored or sent on.
     */
    override fun tryEmit(interaction: Interaction): Boolean = true
}
