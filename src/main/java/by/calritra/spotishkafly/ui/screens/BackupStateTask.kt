@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import by.calritra.spotishkafly.util.BackupHelper

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

internal class BackupStateTask(
    // Not named context, which would hide the coroutine context of the continuation.
    private val androidContext: Context,
    private val isBackingUp: MutableState<Boolean>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    /**
     * The first run starts the backup with this lambda as its completion (COROUTINE_SUSPENDED if it
     * suspends); the resume after it ends rethrows its failure, if any.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        if (label != 0) return Unit
        label = 1
        val backup: suspend () -> Unit = { backUp() }
        return backup.startCoroutineUninterceptedOrReturn(this as Continuation<Unit>)
    }

    /** A backup into the chosen folder now, with the busy flag up meanwhile; the outcome is shown. */
    private suspend fun backUp() {
        isBackingUp.value = true
        val (_, message) = BackupHelper.performManualBackup(androidContext)
        isBackingUp.value = false
        Toast.makeText(androidContext, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Copies context and isBackingUp into a new instance bound to completion. The scope argument
     * is not kept.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return BackupStateTask(androidContext, isBackingUp, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        // Each call runs on a fresh instance, first resumed with Unit.
        return (create(scope, completion) as BackupStateTask).invokeSuspend(Result.success(Unit))
    }
}
