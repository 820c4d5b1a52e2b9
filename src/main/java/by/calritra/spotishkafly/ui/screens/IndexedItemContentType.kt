/*
 * Gives no content type for any index, though items[index] is still read.
 */
package by.calritra.spotishkafly.ui.screens

class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
