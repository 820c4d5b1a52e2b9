/*
 * Checks BatteryOptimizationHelper's exemption status check, the two intents it builds and its
 * per-manufacturer tips. It passes a wrapped context that forwards one service name to the real
 * power service, so Robolectric's PowerManager shadow answers. The exemption is switched on
 * through that shadow between assertions, so the order of steps in the test matters.
 */
package by.calritra.spotishkafly.data

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import by.calritra.spotishkafly.R
import noxid.fox.sckit.VMPPBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BatteryOptimizationHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    // The service name is a hidden string; this context answers it with the power service.
    private val context = object : ContextWrapper(app) {
        override fun getSystemService(name: String): Any? =
            super.getSystemService(if (name == VMPPBridge.decryptString(3681)) Context.POWER_SERVICE else name)
    }

    @Test
    fun statusAndIntents() {
        assertFalse(BatteryOptimizationHelper.isIgnoringBatteryOptimization(context))
        // Marks the app's own package as exempt on the application's PowerManager shadow. The
        // wrapper reaches it because it delegates to the same application context.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(BatteryOptimizationHelper.isIgnoringBatteryOptimization(context))
        val request = BatteryOptimizationHelper.buildRequestOptimizationIntent(context)
        assertEquals(VMPPBridge.decryptString(27062), request.action)
        // The request intent names this app through a package: URI in its data.
        assertEquals("package:${app.packageName}", request.dataString)
        assertEquals(VMPPBridge.decryptString(20685), BatteryOptimizationHelper.buildAppSettingsIntent(context).action)
    }

    @Test
    fun tipsMatchTheWholeManufacturerName() {
        // The manufacturer is set in upper case and still matches, so the tip lookup ignores case.
        ShadowBuild.setManufacturer(VMPPBridge.decryptString(23413).uppercase())
        assertEquals(app.getString(R.string.battery_oneplus_tip), BatteryOptimizationHelper.getManufacturerTips(context)?.second)
        // One extra character breaks the match and no tip is returned, so the whole name must
        // match, not only a prefix.
        ShadowBuild.setManufacturer(VMPPBridge.decryptString(23413) + "x")
        assertNull(BatteryOptimizationHelper.getManufacturerTips(context))
    }
}
