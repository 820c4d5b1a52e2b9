/*
 * Turns a per-item key lambda into an index lookup over items.
 */
package by.calritra.spotishkafly.ui.screens

internal class LibraryGridKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
