/*
 * Click handler that hands its fixed language code to onSelect.
 */
package by.calritra.spotishkafly.ui.screens

internal class LanguageSelectAction(private val onSelect: (String) -> Unit, private val code: String) : () -> Unit {
    override fun invoke() {
        onSelect(code)
    }
}
