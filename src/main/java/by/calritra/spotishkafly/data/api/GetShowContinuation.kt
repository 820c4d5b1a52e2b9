package by.calritra.spotishkafly.data.api

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import noxid.fox.sckit.VMPPBridge

/**
 * Holds the suspended state of a show request; each resume passes itself and the outcome to
 * VMPPBridge.
 */
internal class GetShowContinuation(
    private val api: Api,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var spilled: Any? = null
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        return VMPPBridge.`invoke`(55, arrayOf(this, outcome))
    }
}
