/*
 * Checks under Robolectric that the application object becomes MyApplication.instance, sets the
 * YouTube locale's country from the device locale, and fetches visitor data by itself. Visitor
 * data is cleared before the class runs, so the polling loop can only pass on a value fetched
 * during this run.
 */
package by.calritra.spotishkafly

import androidx.test.core.app.ApplicationProvider
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import com.obdenix.innertube.YouTube
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The application starts under Robolectric: Hilt and the YouTube set-up. */
@RunWith(RobolectricTestRunner::class)
class MyApplicationTest : WithSpotifyStandIn() {

    companion object {
        @BeforeClass @JvmStatic
        fun clearVisitorData() { YouTube.visitorData = null }
    }

    @Test
    fun startsWithDeviceLocaleAndFetchedVisitorData() {
        val app = ApplicationProvider.getApplicationContext<MyApplication>()
        assertSame(app, MyApplication.instance)
        assertEquals(Locale.getDefault().country, YouTube.locale.gl)
        // The visitor data is fetched in the background.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s. A timeout falls through to the assertion below instead
        // of failing here.
        while (YouTube.visitorData == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertNotNull(YouTube.visitorData)
    }
}
