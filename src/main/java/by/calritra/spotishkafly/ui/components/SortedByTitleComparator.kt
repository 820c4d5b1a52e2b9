/*
 * Orders SongsModel items by the natural order of their titles, compared with compareValues.
 */
package by.calritra.spotishkafly.ui.components

import by.calritra.spotishkafly.data.entity.SongsModel

class SortedByTitleComparator<T> : Comparator<SongsModel> {
    override fun compare(o1: SongsModel, o2: SongsModel): Int {
        return compareValues(o1.title, o2.title)
    }
}
