/*
 * Compose effect cleanup that stops the view model's preview when the effect leaves composition or
 * its keys change.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import by.calritra.spotishkafly.ui.viewmodel.AlternativeSearchViewModel

class AlternativeSearchDisposableEffect(
    private val viewModel: AlternativeSearchViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopPreview()
    }
}
