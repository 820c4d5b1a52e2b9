/*
 * Packages a lifecycle owner with its observer as a Compose effect result, so that dispose can
 * detach the observer.
 */
package by.calritra.spotishkafly.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Снимает наблюдатель жизненного цикла при выходе из композиции.
 */
private class AppPromptDisposable(
        private val lifecycleOwner: LifecycleOwner,
        private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only this observer instance, so it must be the one added to this owner's
        // lifecycle.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
