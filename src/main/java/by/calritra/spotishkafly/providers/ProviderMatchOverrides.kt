package by.calritra.spotishkafly.providers

import noxid.fox.sckit.VMPPBridge

/**
 * decode and encode are meant as a pair; decode also accepts a null value.
 */
object ProviderMatchOverrides {
    fun decode(value: String?): Map<String, ProviderMatchOverride> = VMPPBridge.invoke(520, arrayOf(this, value)) as Map<String, ProviderMatchOverride>

    fun encode(overrides: Map<String, ProviderMatchOverride>): String = VMPPBridge.invoke(526, arrayOf(this, overrides)) as String
}
