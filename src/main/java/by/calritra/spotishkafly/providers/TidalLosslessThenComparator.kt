/*
 * Applies the given comparator first and breaks its ties by descending Tidal track score.
 */
package by.calritra.spotishkafly.providers

import kotlin.comparisons.compareValues

class TidalLosslessThenComparator<T>(
    private val baseComparator: Comparator<Any?>
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val baseDiff = baseComparator.compare(a, b)
        // Only a zero base result reaches here, so with equal ranks, scores 7 and 4 put 7 first.
        if (baseDiff != 0) return baseDiff
        return compareValues(
            (b as TidalAudioProvider.ScoredTrack).score,
            (a as TidalAudioProvider.ScoredTrack).score
        )
    }
}
