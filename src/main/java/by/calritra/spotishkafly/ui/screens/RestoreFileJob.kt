/*
 * Restores settings from a chosen file as a coroutine body. invoke builds a fresh instance through
 * create and runs it, invokeSuspend starts restore once, and restore writes into the screen's
 * states. The MutableState fields belong to the screen; this job only writes them, raising
 * isRestoring for the whole restore. The label field keeps a resumed instance from starting the
 * restore twice.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import by.calritra.spotishkafly.data.preferences.BackupPref
import by.calritra.spotishkafly.data.preferences.StreamQuality
import by.calritra.spotishkafly.data.preferences.getCellularQuality
import by.calritra.spotishkafly.data.preferences.getCrossfadeMs
import by.calritra.spotishkafly.data.preferences.getDownloadQuality
import by.calritra.spotishkafly.data.preferences.getUpdateRepoUrl
import by.calritra.spotishkafly.data.preferences.getWifiQuality
import by.calritra.spotishkafly.data.preferences.isAutoPlayEnabled
import by.calritra.spotishkafly.data.preferences.isVideoFallbackEnabled
import by.calritra.spotishkafly.util.BackupHelper

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

internal class RestoreFileJob(
    // Not named context, which would hide the coroutine context of the continuation.
    private val androidContext: Context,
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
        // Every captured state is carried into the copy; value, the scope, is not stored.
        return RestoreFileJob(androidContext, uri, isRestoring, wifiQ, cellQ, dlQ, crossfadeMs, videoFallback, autoPlay, updateRepoUrl, backupDirUri, isAutoBackup, completion as kotlin.coroutines.Continuation<Any?>)
    }
    override fun invoke(scope: kotlinx.coroutines.CoroutineScope, completion: kotlin.coroutines.Continuation<kotlin.Unit>): Any? {
        // The result is Unit on completion, or the suspension marker when restore suspends.
        return (create(scope, completion) as RestoreFileJob).invokeSuspend(Result.success(kotlin.Unit))
    }
    /**
     * 0 before the first run, 1 once restore has been started.
     */
    private var label = 0

    /**
     * The first run starts the restore with this lambda as its completion; a failed result is
     * rethrown here.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // A resume after restore has finished arrives with label 1 and simply completes with Unit.
        if (label != 0) return Unit
        label = 1
        val restore: suspend () -> Unit = { restore() }
        // Passing this lambda as the completion makes the end of restore resume invokeSuspend,
        // which then takes the label check above.
        return restore.startCoroutineUninterceptedOrReturn(this as Continuation<Unit>)
    }

    /**
     * Restores the file, then reads the stores back into the screen's states (a failed restore may
     * have applied part of the file) and shows the outcome.
     */
    private suspend fun restore() {
        // Raised before the possibly suspending restore call and lowered only after every state
        // has been reread.
        isRestoring.value = true
        // The success flag is dropped, so both outcomes go through the same refresh and toast.
        val (_, message) = BackupHelper.restoreFromFileUri(androidContext, uri)
        wifiQ.value = getWifiQuality(androidContext)
        cellQ.value = getCellularQuality(androidContext)
        dlQ.value = getDownloadQuality(androidContext)
        // The stored value is converted to Float to fit the state's type.
        crossfadeMs.value = getCrossfadeMs(androidContext).toFloat()
        videoFallback.value = isVideoFallbackEnabled(androidContext)
        autoPlay.value = isAutoPlayEnabled(androidContext)
        updateRepoUrl.value = getUpdateRepoUrl(androidContext)
        // A missing directory becomes an empty string, since the state holds non-null text.
        backupDirUri.value = BackupPref.getDirectoryUri(androidContext).orEmpty()
        isAutoBackup.value = BackupPref.isAutoBackupEnabled(androidContext)
        isRestoring.value = false
        // The message comes from restoreFromFileUri and is shown whether the restore succeeded or
        // not.
        Toast.makeText(androidContext, message, Toast.LENGTH_LONG).show()
    }
}
