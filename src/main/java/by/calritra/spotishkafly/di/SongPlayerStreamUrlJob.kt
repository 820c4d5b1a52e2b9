package by.calritra.spotishkafly.di

import android.content.Context

import noxid.fox.sckit.VMPPBridge

/**
 * Holds the app context, which is passed along with the value on each run.
 */
private class SongPlayerStreamUrlJob(
    private val appContext: Context
) {
    suspend fun run(value: Any) = VMPPBridge.invoke(0x17b, arrayOf(this, value))
}
