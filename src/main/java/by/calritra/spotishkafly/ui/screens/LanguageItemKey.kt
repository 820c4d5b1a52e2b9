/*
 * Turns an index-and-item key function into an index-only lazy-list key.
 */
package by.calritra.spotishkafly.ui.screens

internal class LanguageItemKey(private val key: (Int, Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
