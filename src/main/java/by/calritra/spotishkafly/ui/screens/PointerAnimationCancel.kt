/*
 * Pointer input loop that cancels the animation held in the job state as soon as any pointer is
 * pressed.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.cancelAnimationOnPointerDown(
    animationJob: MutableState<Job?>
) {
    // This loop never returns and ends only when the enclosing pointer-input coroutine is
    // cancelled.
    while (true) {
        // The Initial pass sees a press before child handlers do, and the event is not consumed.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.any { it.pressed } && animationJob.value != null) {
            cancelRunningAnimation(animationJob)
        }
    }
}
