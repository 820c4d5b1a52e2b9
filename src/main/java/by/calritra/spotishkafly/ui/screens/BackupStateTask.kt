@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package by.calritra.spotishkafly.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

import noxid.fox.sckit.VMPPBridge

// The coroutine body is executed through VMPPBridge with this instance and the resumed value.
internal class BackupStateTask(
    private val context: Context,
    private val isBackingUp: MutableState<Boolean>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        return VMPPBridge.invoke(880, arrayOf(this, result.value))
    }

    /**
     * Copies context and isBackingUp into a new instance bound to completion. The scope argument
     * is not kept.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return BackupStateTask(context, isBackingUp, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        // Each call runs on a fresh instance, first resumed with Unit.
        return (create(p1, p2) as BackupStateTask).invokeSuspend(Result.success(Unit))
    }
}
