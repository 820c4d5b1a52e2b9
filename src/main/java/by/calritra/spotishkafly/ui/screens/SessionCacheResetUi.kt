@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.widget.Toast

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

internal class SessionCacheResetUi(
    // Not named context, which would hide the coroutine context of the continuation.
    private val androidContext: Context,
    private val settingsYoutubeSessionStreamCachesReset: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    // Runs on Main after the caches were cleared: it tells the user, and never suspends.
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        Toast.makeText(androidContext, settingsYoutubeSessionStreamCachesReset, Toast.LENGTH_SHORT).show()
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Copies context and the reset message into a new instance bound to completion. The scope
        // argument is dropped.
        return SessionCacheResetUi(androidContext, settingsYoutubeSessionStreamCachesReset, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        // Each call runs on a fresh instance, first resumed with Unit, so no state carries over
        // between calls.
        return (create(scope, completion) as SessionCacheResetUi).invokeSuspend(Result.success(Unit))
    }
}
