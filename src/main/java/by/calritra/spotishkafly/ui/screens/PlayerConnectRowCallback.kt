/*
 * Audio device callback that refreshes the route name through AudioDeviceHelper whenever devices
 * are added or removed.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

import by.calritra.spotishkafly.ui.utils.AudioDeviceHelper

class PlayerConnectRowCallback(private val context: Context) : AudioDeviceCallback() {
    /**
     * The device arrays are never read, because the helper works from the context alone, so
     * additions and removals are handled the same way.
     */
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        AudioDeviceHelper.updateRouteName(context)
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        AudioDeviceHelper.updateRouteName(context)
    }
}
