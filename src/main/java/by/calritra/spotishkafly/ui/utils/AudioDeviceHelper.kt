package by.calritra.spotishkafly.ui.utils

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRouter2
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.di.SongPlayer

/**
 * The audio outputs media can play on, the one chosen for the player, and the name of the active
 * one ([routeName], shown by the player's connect row).
 */
object AudioDeviceHelper {

    // Most preferred first: where the system sends media when several are connected.
    private val mediaOutputs = listOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    )

    private var chosenDeviceId: Int? = null

    private val _routeName = mutableStateOf("")
    val routeName: State<String> = _routeName

    private fun outputs(context: Context): List<AudioDeviceInfo> =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type in mediaOutputs }
            .sortedBy { mediaOutputs.indexOf(it.type) }

    /** The outputs, the chosen one (or else the system's preferred one) marked active. */
    fun getOutputDevices(context: Context): List<AudioDeviceItem> {
        val devices = outputs(context)
        val active = devices.indexOfFirst { it.id == chosenDeviceId }.coerceAtLeast(0)
        return devices.mapIndexed { index, device -> AudioDeviceItem(device.id, displayName(context, device), device.type, index == active) }
    }

    /** Sends the player's sound to the device; false when it is gone or nothing is playing. */
    fun switchAudioOutput(context: Context, item: AudioDeviceItem): Boolean {
        val device = outputs(context).firstOrNull { it.id == item.id } ?: return false
        val player = SongPlayer.player ?: return false
        player.setPreferredAudioDevice(device)
        chosenDeviceId = device.id
        updateRouteName(context)
        return true
    }

    /** The system's output switcher (Android 14 and later), else the Bluetooth settings. */
    fun openSystemAudioSwitcher(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && runCatching { MediaRouter2.getInstance(context).showSystemOutputSwitcher() }.getOrDefault(false)) return
        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun updateRouteName(context: Context) {
        _routeName.value = getOutputDevices(context).firstOrNull { it.isActive }?.name
            ?: context.getString(R.string.audio_this_device_speaker)
    }

    private fun displayName(context: Context, device: AudioDeviceInfo): String {
        val product = device.productName?.toString().orEmpty().trim()
        return when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> context.getString(R.string.audio_this_device_speaker)
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> context.getString(R.string.audio_wired_headphones)
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER ->
                product.ifBlank { context.getString(R.string.audio_bluetooth) }
            else -> product.ifBlank { context.getString(R.string.audio_headphones) }
        }
    }
}
