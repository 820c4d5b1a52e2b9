package by.calritra.spotishkafly.ui.screens

/**
 * Every row reports a null content type, so all rows count as one type.
 */
internal class LanguageItemContentType(private val items: List<Pair<String, String>>) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
