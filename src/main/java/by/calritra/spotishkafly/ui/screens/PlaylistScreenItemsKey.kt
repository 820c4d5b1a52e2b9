package by.calritra.spotishkafly.ui.screens

/**
 * Item key for the playlist's indexed items: passes the index and the item at it to [key].
 */
class PlaylistScreenItemsKey(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {

    /**
     * Evaluates key on each call. The index must lie within items.
     */
    override operator fun invoke(index: Int): Any? = key(index, items.get(index))
}
