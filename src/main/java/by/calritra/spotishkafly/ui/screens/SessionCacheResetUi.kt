@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package by.calritra.spotishkafly.ui.screens

import android.content.Context

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

import noxid.fox.sckit.VMPPBridge

// The coroutine body is executed through VMPPBridge with this instance and the resumed value.
internal class SessionCacheResetUi(
    private val context: Context,
    private val settingsYoutubeSessionStreamCachesReset: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        return VMPPBridge.invoke(879, arrayOf(this, result.value))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Copies context and the reset message into a new instance bound to completion. The scope
        // argument is dropped.
        return SessionCacheResetUi(context, settingsYoutubeSessionStreamCachesReset, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        // Each call runs on a fresh instance, first resumed with Unit, so no state carries over
        // between calls.
        return (create(p1, p2) as SessionCacheResetUi).invokeSuspend(Result.success(Unit))
    }
}
