@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package by.calritra.spotishkafly.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import noxid.fox.sckit.VMPPBridge

private class FolderPickerCoroutine(
    private val context: Context,
    private val backupFolderSetAutoTemplate: String,
    private val backupFolderSetTemplate: String,
    private val folderName: MutableState<String>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * The value argument is ignored. Each call builds a fresh instance with the same captured
     * state and the new completion.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
        return FolderPickerCoroutine(context, backupFolderSetAutoTemplate, backupFolderSetTemplate, folderName, completion as kotlin.coroutines.Continuation<Any?>)
    }
    /**
     * A new instance per call gives every launch its own state, started with a Unit result.
     */
    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<kotlin.Unit>): Any? {
        return (create(p1, p2) as FolderPickerCoroutine).invokeSuspend(Result.success(kotlin.Unit))
    }
    // The coroutine body is executed through the native bridge.
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // getOrThrow rethrows a failure from the resumed step, so the bridge only ever receives a
        // successful value.
        return VMPPBridge.invoke(885, arrayOf(this, result.getOrThrow()))
    }
}
