// The compiler's own coroutine classes are internal to the standard library.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package by.calritra.spotishkafly.data.api

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import by.calritra.spotishkafly.data.entity.PodcastModel
import com.obdenix.spotify.Spotify

/**
 * Holds the suspended state of a show request (Api.getShow) for showId. The first
 * resume starts the fetch with this continuation as its completion, the next one takes its result.
 */
internal class GetShowContinuation(
    private val api: Api,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var showId: Any? = null
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        if (label == 0) {
            label = 1
            val id = showId as String
            val fetch: suspend () -> PodcastModel? = {
                if (SpotifyTokenProvider.ensureToken(api.context)) {
                    Spotify.show(id).getOrNull()?.let { with(api) { it.toPodcastModel() } }
                } else null
            }
            // COROUTINE_SUSPENDED when the fetch suspends; it then resumes this continuation.
            result = fetch.startCoroutineUninterceptedOrReturn(this)
            return result
        }
        result = outcome.getOrThrow()
        return result
    }
}
