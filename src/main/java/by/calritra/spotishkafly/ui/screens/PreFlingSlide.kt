/*
 * Suspends while slideTo moves the offset toward targetValue before a fling is handled. It passes
 * only the available vertical velocity and drops the horizontal part.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Velocity

internal suspend fun slideAfterPreFling(
    targetValue: Float,
    available: Velocity,
    animatable: Animatable<Float, AnimationVector1D>,
    screenHeight: Float,
    offsetY: MutableFloatState
) {
    slideTo(animatable, screenHeight, offsetY, targetValue, available.y)
}
