/*
 * Checks whether this app is exempt from the system's battery optimization, builds settings
 * intents aimed at this app's package, and picks a localized manufacturer label and tip for the
 * current device. Every string these methods need comes from the private helpers at the end, which
 * call VMPPBridge.decryptString again on each use with nothing cached. The object holds no state,
 * so its methods can be called in any order.
 */
package by.calritra.spotishkafly.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import by.calritra.spotishkafly.R
import noxid.fox.sckit.VMPPBridge

/**
 * Battery optimization checks, settings intents and per-manufacturer tips.
 * Service names, actions and manufacturer keys are resolved through VMPPBridge.decryptString.
 */
object BatteryOptimizationHelper {

    // ─── Standard API ─────────────────────────────────────────────────────
    fun isIgnoringBatteryOptimization(context: Context): Boolean {
        // The cast has no type check, so if the resolved service is missing or is not a
        // PowerManager, this throws instead of returning false.
        val pm = context.getSystemService(powerServiceName()) as PowerManager
        // Returns true only when this package is already exempt.
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Builds the intent without starting it; the caller must launch it, and nothing here checks
     * that the device can handle it.
     */
    fun buildRequestOptimizationIntent(context: Context) =
        Intent(requestOptimizationAction()).apply {
            // The URI names this app's own package, for example package:com.example.app, so
            // settings opens for this app.
            data = Uri.parse("package:${context.packageName}")
        }

    fun buildAppSettingsIntent(context: Context) =
        Intent(appSettingsAction()).apply {
            data = Uri.parse("package:${context.packageName}")
        }

    // ─── OEM tip mapping ──────────────────────────────────────────────────
    // Returns (manufacturer label, tip) for known manufacturers, null otherwise.
    fun getManufacturerTips(context: Context): Pair<String, String>? {
        // Kotlin's lowercase() ignores the device locale, so "Samsung" becomes "samsung" on every
        // device; keys only match if they equal this whole string exactly.
        val manufacturer = Build.MANUFACTURER.lowercase()
        
        // Branch conditions are checked from top to bottom and stop at the first match, so an
        // unknown manufacturer resolves all twelve keys before returning null.
        return when (manufacturer) {
            // Several keys can lead to the same label and tip pair.
            xiaomiKeyA(), xiaomiKeyB(), xiaomiKeyC() -> {
                Pair(
                    context.getString(R.string.battery_xiaomi_manufacturer),
                    context.getString(R.string.battery_xiaomi_tip)
                )
            }
            huaweiKeyA(), huaweiKeyB() -> {
                Pair(
                    context.getString(R.string.battery_huawei_manufacturer),
                    context.getString(R.string.battery_huawei_tip)
                )
            }
            onePlusKeyA(), onePlusKeyB() -> {
                Pair(
                    context.getString(R.string.battery_oneplus_manufacturer),
                    context.getString(R.string.battery_oneplus_tip)
                )
            }
            oppoKey() -> {
                Pair(
                    context.getString(R.string.battery_oppo_manufacturer),
                    context.getString(R.string.battery_oppo_tip)
                )
            }
            samsungKey() -> {
                Pair(
                    context.getString(R.string.battery_samsung_manufacturer),
                    context.getString(R.string.battery_samsung_tip)
                )
            }
            sonyKey() -> {
                Pair(
                    context.getString(R.string.battery_sony_manufacturer),
                    context.getString(R.string.battery_sony_tip)
                )
            }
            vivoKey() -> {
                Pair(
                    context.getString(R.string.battery_vivo_manufacturer),
                    context.getString(R.string.battery_vivo_tip)
                )
            }
            nothingKey() -> {
                Pair(
                    context.getString(R.string.battery_nothing_manufacturer),
                    context.getString(R.string.battery_nothing_tip)
                )
            }
            else -> null
        }
    }

    // ─── Encrypted keys ───────────────────────────────────────────────────
    
    private fun powerServiceName() = VMPPBridge.decryptString(3681)
    /**
     * Used by both intent builders above, each time one is built.
     */
    private fun requestOptimizationAction() = VMPPBridge.decryptString(27062)
    private fun appSettingsAction() = VMPPBridge.decryptString(20685)
    
    private fun xiaomiKeyA() = VMPPBridge.decryptString(27158)
    private fun xiaomiKeyB() = VMPPBridge.decryptString(27137)
    private fun xiaomiKeyC() = VMPPBridge.decryptString(27112)
    
    private fun huaweiKeyA() = VMPPBridge.decryptString(27177)
    private fun huaweiKeyB() = VMPPBridge.decryptString(27122)
    
    private fun onePlusKeyA() = VMPPBridge.decryptString(27178)
    private fun onePlusKeyB() = VMPPBridge.decryptString(23413)
    
    private fun oppoKey() = VMPPBridge.decryptString(27147)
    private fun samsungKey() = VMPPBridge.decryptString(25148)
    private fun sonyKey() = VMPPBridge.decryptString(27131)
    private fun vivoKey() = VMPPBridge.decryptString(25279)
    /**
     * Last key checked before the else branch returns null.
     */
    private fun nothingKey() = VMPPBridge.decryptString(27086)
}
