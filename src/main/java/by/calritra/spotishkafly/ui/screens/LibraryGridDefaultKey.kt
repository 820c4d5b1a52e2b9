package by.calritra.spotishkafly.ui.screens

/**
 * Key function that returns null for every item. As an object, one instance is shared.
 */
internal object LibraryGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
