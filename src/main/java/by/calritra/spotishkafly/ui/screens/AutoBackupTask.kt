/*
 * Runs the automatic backup by handing the context to BackupHelper and suspending until it ends.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context

import by.calritra.spotishkafly.util.BackupHelper

internal suspend fun performAutoBackupTask(context: Context) {
    BackupHelper.performAutoBackup(context)
}
