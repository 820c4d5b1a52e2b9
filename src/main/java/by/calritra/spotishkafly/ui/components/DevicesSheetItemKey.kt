/*
 * Turns a list index into a key by applying key to that item.
 */
package by.calritra.spotishkafly.ui.components

private class DevicesSheetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
