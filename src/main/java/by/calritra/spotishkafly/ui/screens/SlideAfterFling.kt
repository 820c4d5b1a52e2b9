/*
 * After a fling, slides toward targetValue using only the vertical part of the available velocity,
 * so any horizontal part is dropped.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Velocity

private suspend fun slideAfterFling(animatable: Animatable<Float, AnimationVector1D>, screenHeight: Float, offsetY: MutableFloatState, targetValue: Float, available: Velocity) {
    slideTo(animatable, screenHeight, offsetY, targetValue, available.y)
}
