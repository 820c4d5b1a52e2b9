/*
 * Click handler object that tries to send audio output to one chosen device and then refreshes the
 * shared device list state.
 */
package by.calritra.spotishkafly.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import by.calritra.spotishkafly.ui.utils.AudioDeviceHelper
import by.calritra.spotishkafly.ui.utils.AudioDeviceItem

internal class DeviceSwitchAction(
    private val context: Context,
    private val item: AudioDeviceItem,
    private val devices: MutableState<List<AudioDeviceItem>>
) : () -> Unit {
    override fun invoke() {
        // Fall back to the system output picker when switching directly is not possible
        if (!AudioDeviceHelper.switchAudioOutput(context, item)) {
            AudioDeviceHelper.openSystemAudioSwitcher(context)
        }
        // Runs after both branches, so the list refreshes whether the switch succeeded or the
        // picker opened.
        refreshDevices(context, devices)
    }
}
