package by.calritra.spotishkafly.ui.utils

/** One audio output: the AudioDeviceInfo id and type, the name shown, and whether media plays there now. */
data class AudioDeviceItem(
    val id: Int,
    val name: String,
    val type: Int,
    val isActive: Boolean
)
