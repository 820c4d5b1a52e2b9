// The compiler's own coroutine classes are internal to the standard library.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package by.calritra.spotishkafly.data.api

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.SearchResults
import com.obdenix.spotify.Spotify
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.flow.FlowCollector

/**
 * Two-argument suspend lambda that emits Response values of SearchResults for query into the
 * FlowCollector it is started with.
 */
internal class SearchEverythingCollector(
    private val query: String,
    private val api: Api,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion),
    Function2<FlowCollector<Response<SearchResults>>, Continuation<Unit>, Any?> {
    private var collector: Any? = null
    private var label: Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun create(
        value: Any?,
        completion: Continuation<*>
    ): Continuation<Unit> {
        // Each start gets a new instance, so label and collector are never shared between
        // collections; the collector arrives as value.
        val cont = SearchEverythingCollector(query, api, completion as Continuation<Any?>)
        cont.collector = value
        return cont as Continuation<Unit>
    }

    /**
     * Runs a new copy from create with Unit as the first outcome; this instance itself is not
     * resumed.
     */
    override fun `invoke`(
        collector: FlowCollector<Response<SearchResults>>,
        completion: Continuation<Unit>
    ): Any? =
        (this.create(collector, completion) as SearchEverythingCollector)
            .invokeSuspend(Result.success(Unit))

    /**
     * The first run starts the search with this lambda as its completion (COROUTINE_SUSPENDED if
     * it suspends); the resume after it ends rethrows its failure, if any.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        outcome.getOrThrow()
        if (label != 0) return Unit
        label = 1
        val search: suspend FlowCollector<Response<SearchResults>>.() -> Unit = { emitSearchEverything() }
        return search.startCoroutineUninterceptedOrReturn(collector as FlowCollector<Response<SearchResults>>, this)
    }

    /**
     * Loading, then every kind of result for query, or an empty result for a blank query.
     */
    private suspend fun FlowCollector<Response<SearchResults>>.emitSearchEverything() {
        emit(Response.Loading())
        if (query.isBlank()) {
            emit(Response.Success(SearchResults()))
            return
        }
        if (!SpotifyTokenProvider.ensureToken(api.context)) {
            emit(Response.Error(api.context.getString(R.string.error_spotify_not_authenticated)))
            return
        }
        Spotify.search(query, listOf("track", "album", "artist", "show", "episode"), 20).fold(
            onSuccess = { found ->
                with(api) {
                    emit(
                        Response.Success(
                            SearchResults(
                                songs = found.tracks?.items.orEmpty().map { toSongModel(it) },
                                albums = found.albums?.items.orEmpty().map { it.toAlbumModel() },
                                artists = found.artists?.items.orEmpty().map { it.toArtistModel() },
                                shows = found.shows?.items.orEmpty().map { it.toPodcastModel() },
                                episodes = found.episodes?.items.orEmpty().map { it.toEpisodeModel() },
                            )
                        )
                    )
                }
            },
            onFailure = { emit(Response.Error(it.message ?: api.context.getString(R.string.error_generic))) },
        )
    }
}
