package by.calritra.spotishkafly.ui.screens

/**
 * Content type for the playlist's indexed items; always null.
 */
class PlaylistScreenItemsContentType(
    private val items: List<*>,
) : Function1<Int, Any?> {

    /**
     * Always returns null, so all items share one content type.
     */
    override operator fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw.
        items.get(index)
        return null
    }
}
