/*
 * Maps an index to contentType of the item there; indexes outside items throw.
 */
package by.calritra.spotishkafly.ui.components

private class DevicesSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
