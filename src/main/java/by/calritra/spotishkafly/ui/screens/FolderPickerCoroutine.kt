@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import by.calritra.spotishkafly.data.preferences.BackupPref
import by.calritra.spotishkafly.util.BackupHelper

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

internal class FolderPickerCoroutine(
    // Not named context, which would hide the coroutine context of the continuation.
    private val androidContext: Context,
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
        return FolderPickerCoroutine(androidContext, backupFolderSetAutoTemplate, backupFolderSetTemplate, folderName, completion as kotlin.coroutines.Continuation<Any?>)
    }
    /**
     * A new instance per call gives every launch its own state, started with a Unit result.
     */
    override fun invoke(scope: kotlinx.coroutines.CoroutineScope, completion: kotlin.coroutines.Continuation<kotlin.Unit>): Any? {
        return (create(scope, completion) as FolderPickerCoroutine).invokeSuspend(Result.success(kotlin.Unit))
    }
    private var label = 0

    /**
     * The first run starts the body with this lambda as its completion; getOrThrow rethrows a
     * failure from the resumed step.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        if (label != 0) return Unit
        label = 1
        val folderChosen: suspend () -> Unit = { onFolderChosen() }
        return folderChosen.startCoroutineUninterceptedOrReturn(this as Continuation<Unit>)
    }

    /**
     * The folder just stored in BackupPref: its name is shown, and with automatic backup on, a
     * backup is written there at once.
     */
    private suspend fun onFolderChosen() {
        folderName.value = BackupHelper.getFolderDisplayName(androidContext, BackupPref.getDirectoryUri(androidContext))
        val template = if (BackupHelper.performAutoBackup(androidContext)) backupFolderSetAutoTemplate else backupFolderSetTemplate
        Toast.makeText(androidContext, template.format(folderName.value), Toast.LENGTH_SHORT).show()
    }
}
