/*
 * Sorts Qobuz scored tracks by descending score, since b's score is compared against a's, so 9
 * precedes 5.
 */
package by.calritra.spotishkafly.providers

import kotlin.comparisons.compareValues

class QobuzCandidateTrackComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (b as QobuzAudioProvider.ScoredTrack).score,
            (a as QobuzAudioProvider.ScoredTrack).score
        )
    }
}
