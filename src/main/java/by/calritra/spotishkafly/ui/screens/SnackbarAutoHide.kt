/*
 * Waits 1500 ms, then sets the visibility flag to false, but only if the flag was true when hide
 * was called.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Скрывает видимый снекбар через 1,5 секунды.
 */
class SnackbarAutoHide(
    private val snackbarVisible: MutableState<Boolean>,
) {
    suspend fun hide() {
        if (snackbarVisible.value) {
            // If the coroutine is cancelled during this delay, the flag stays true.
            delay(1500L)
            snackbarVisible.value = false
        }
    }
}
