/*
 * Shows audio outputs in the devices sheet. refreshDevices reloads the list from AudioDeviceHelper
 * into the caller's MutableState and then updates the route name. DeviceItemRow draws one entry,
 * choosing its icon from the AudioDeviceInfo type and its colour from isActive. The row only
 * reports taps through onClick; switching the output is up to the caller.
 */
package by.calritra.spotishkafly.ui.components

import android.content.Context
import android.media.AudioDeviceInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.utils.AudioDeviceHelper
import by.calritra.spotishkafly.ui.utils.AudioDeviceItem

/** Reads the outputs again into the devices sheet's list, and the player's route name with them. */
fun refreshDevices(context: Context, devices: MutableState<List<AudioDeviceItem>>) {
    // Assigning a new list makes every composable that reads devices recompose, even when the
    // outputs are unchanged.
    devices.value = AudioDeviceHelper.getOutputDevices(context)
    AudioDeviceHelper.updateRouteName(context)
}

/** One output in the devices sheet: its kind's icon and name, in the accent colour while active. */
@Composable
fun DeviceItemRow(item: AudioDeviceItem, onClick: () -> Unit) {
    // The icon and the name share this colour, while the connected caption under an active name
    // stays gray.
    val color = if (item.isActive) AppPalette else Color.White
    // The clickable comes before the padding, so taps anywhere in the padded area count.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = when (item.type) {
                // The built-in speaker gets the phone icon.
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> Icons.Default.PhoneAndroid
                // A2DP and the two BLE types share the Bluetooth icon. Every other type, Bluetooth
                // SCO and wired outputs included, falls through to headphones.
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> Icons.Default.Bluetooth
                else -> Icons.Default.Headphones
            },
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(24.dp)
        )
        // The column has no weight, so a long name is not cut off here and can run as wide as the
        // row allows.
        Column {
            Text(item.name, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // Only the active output shows the caption, so inactive rows are one line of text.
            if (item.isActive) Text(stringResource(R.string.devices_connected), color = Color.Gray, fontSize = 12.sp)
        }
    }
}
