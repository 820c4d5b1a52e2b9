package by.calritra.spotishkafly.data.api

import by.calritra.spotishkafly.data.entity.SearchResults
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.flow.FlowCollector
import noxid.fox.sckit.VMPPBridge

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
    private var spilled1: Any? = null
    private var spilled2: Any? = null
    private var label: Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun create(
        value: Any?,
        completion: Continuation<*>
    ): Continuation<Unit> {
        // Each start gets a new instance, so label and spilled state are never shared between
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

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        return VMPPBridge.`invoke`(112, arrayOf(this, outcome))
    }
}
