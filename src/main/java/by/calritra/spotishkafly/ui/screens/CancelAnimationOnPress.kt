/*
 * Cancels the running animation job whenever any pointer is pressed, checking each event in the
 * Initial pass, before child elements see it.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import kotlinx.coroutines.Job

private suspend fun AwaitPointerEventScope.cancelAnimationOnPress(animationJob: MutableState<Job?>) {
    // Runs until the enclosing gesture coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.any { it.pressed }) {
            cancelRunningAnimation(animationJob)
        }
    }
}
