package by.calritra.spotishkafly.ui.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import noxid.fox.sckit.VMPPBridge

class PlaybackServiceMediaControlReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        // All handling is passed to the bridge with this receiver, context and intent.
        VMPPBridge.invoke<Unit>(807, arrayOf(this, context, intent))
    }
}
