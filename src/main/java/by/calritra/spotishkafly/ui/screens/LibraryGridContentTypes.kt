/*
 * Turns a per-item content-type lambda into an index lookup over items.
 */
package by.calritra.spotishkafly.ui.screens

internal class LibraryGridContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
