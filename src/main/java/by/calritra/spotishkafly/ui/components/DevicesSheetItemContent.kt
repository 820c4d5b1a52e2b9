/*
 * Lazy list item content that draws one device row per index, with a click action that switches
 * output to that device and refreshes the shared list.
 */
package by.calritra.spotishkafly.ui.components

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import by.calritra.spotishkafly.ui.utils.AudioDeviceItem

internal class DevicesSheetItemContent(
    private val items: List<AudioDeviceItem>,
    private val context: Context,
    private val devices: MutableState<List<AudioDeviceItem>>
) {
    // Called from a LazyColumn's items block as DevicesSheetItemContent(...)(this, i).
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Keyed on context and item, so recompositions reuse one action until either changes.
        val onClick = remember(context, item) {
            DeviceSwitchAction(context, item, devices)
        }
        DeviceItemRow(item, onClick)
    }
}
