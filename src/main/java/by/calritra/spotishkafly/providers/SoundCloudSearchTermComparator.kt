/*
 * Sorts search terms longest first, so "abcd" precedes "ab", and equal lengths compare as zero.
 */
package by.calritra.spotishkafly.providers

import kotlin.comparisons.compareValues

class SoundCloudSearchTermComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as String).length, (a as String).length)
    }
}
