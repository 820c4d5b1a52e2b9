@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import by.calritra.spotishkafly.data.preferences.StreamQuality

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import noxid.fox.sckit.VMPPBridge

/**
 * SuspendLambda arity 2 matches Function2, the scope and the continuation. Every captured state is
 * handed on unchanged to each copy made in create.
 */
private class RestoreFileJob(
    private val context: Context,
    private val uri: Uri,
    private val isRestoring: MutableState<Boolean>,
    private val wifiQ: MutableState<StreamQuality>,
    private val cellQ: MutableState<StreamQuality>,
    private val dlQ: MutableState<StreamQuality>,
    private val crossfadeMs: MutableState<Float>,
    private val videoFallback: MutableState<Boolean>,
    private val autoPlay: MutableState<Boolean>,
    private val updateRepoUrl: MutableState<String>,
    private val backupDirUri: MutableState<String>,
    private val isAutoBackup: MutableState<Boolean>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    @Suppress("UNCHECKED_CAST")
    public override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
        // The argument order must match the constructor. Several parameters share a type, so a
        // swap would still compile but write restored values into the wrong state.
        return RestoreFileJob(context, uri, isRestoring, wifiQ, cellQ, dlQ, crossfadeMs, videoFallback, autoPlay, updateRepoUrl, backupDirUri, isAutoBackup, completion as kotlin.coroutines.Continuation<Any?>)
    }
    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<kotlin.Unit>): Any? {
        // Each invocation runs on a fresh copy, so a second restore does not share progress with
        // the first.
        return (create(p1, p2) as RestoreFileJob).invokeSuspend(Result.success(kotlin.Unit))
    }
    // The coroutine body is executed through the native bridge.
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed result is rethrown here before this instance is passed on.
        return VMPPBridge.invoke(897, arrayOf(this, result.getOrThrow()))
    }
}
