/*
 * Sorts Tidal scored tracks by descending losslessRank of each track, since b's rank is compared
 * against a's.
 */
package by.calritra.spotishkafly.providers

import kotlin.comparisons.compareValues

class TidalLosslessComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (b as TidalAudioProvider.ScoredTrack).track.losslessRank(),
            (a as TidalAudioProvider.ScoredTrack).track.losslessRank()
        )
    }
}
