/*
 * Holds one alternative stream as a type, a value and an optional label, and classifies it by
 * comparing the type with two constants read through VMPPBridge.
 */
package by.calritra.spotishkafly.data.preferences

import noxid.fox.sckit.VMPPBridge

data class AlternativeStream(
    val type: String,
    val value: String,
    val label: String = ""
) {
    /**
     * The match is exact and case-sensitive, so a type equal to neither constant leaves both flags
     * false.
     */
    val isYouTube: Boolean get() = type == TYPE_YOUTUBE
    val isLocal: Boolean get() = type == TYPE_LOCAL

    override fun toString(): String =
        StringBuilder(VMPPBridge.decryptString(27230)).append(type).append(", value=").append(value)
            .append(", label=").append(label).append(")").toString()

    companion object {
        @JvmField
        val TYPE_YOUTUBE: String = VMPPBridge.decryptString(27155)

        @JvmField
        val TYPE_LOCAL: String = VMPPBridge.decryptString(27157)
    }
}
