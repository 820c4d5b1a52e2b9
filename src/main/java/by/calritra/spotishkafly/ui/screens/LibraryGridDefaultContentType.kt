package by.calritra.spotishkafly.ui.screens

/**
 * Content type function that returns null for every item. As an object, one instance is shared.
 */
internal object LibraryGridDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
