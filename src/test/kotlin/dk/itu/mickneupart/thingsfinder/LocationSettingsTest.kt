/*
 * Checks that ApplicationActivity, once resumed, starts the location settings resolution only when
 * location is off, and reports the answer it gets back. setUp gives the SDK a selected bridge
 * built from an empty access point, without connecting anywhere, and tearDown disconnects it.
 * resumedActivity sets the location state and Bluetooth through Robolectric shadows before
 * building the activity. printed captures what the activity writes to standard output while a
 * block runs.
 */
package dk.itu.mickneupart.thingsfinder

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import com.philips.lighting.hue.sdk.PHAccessPoint
import com.philips.lighting.hue.sdk.PHHueSDK
import com.philips.lighting.model.PHBridge
import dk.itu.mickneupart.thingsfinder.TestHost.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job 6: on resume the app checks the location settings and asks for them when they are off. */
@RunWith(RobolectricTestRunner::class)
class LocationSettingsTest {

    @Before
    fun setUp() {
        TestHost.resetSingletons()
        PHHueSDK.create().selectedBridge = PHBridge(PHAccessPoint())
    }

    @After
    fun tearDown() {
        PHHueSDK.getInstance().disconnect(PHHueSDK.getInstance().selectedBridge)
    }

    private fun resumedActivity(locationOn: Boolean): ApplicationActivity {
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // The GPS and network providers are set as well as the location flag, because the settings
        // check answers from those two providers.
        location.setLocationEnabled(locationOn)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn)
        // Bluetooth is on in both tests, so location alone decides whether a resolution is needed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = Robolectric.buildActivity(ApplicationActivity::class.java).setup().get()
        // Idling the main looper lets the settings check's result reach the activity before the
        // test looks at it.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun printed(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val console = System.out
        // The PrintStream flushes on every println, and the finally block puts the real System.out
        // back even when block throws.
        System.setOut(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setOut(console)
        }
        return out.toString().trim()
    }

    @Test
    fun withLocationOffResumeAsksForTheSettingsAndReportsTheAnswer() {
        val activity = resumedActivity(locationOn = false)
        // The resolution must be started for a result under the activity's
        // REQUEST_LOCATION_SETTINGS code.
        assertEquals(activity.REQUEST_LOCATION_SETTINGS, shadowOf(activity).lastIntentSenderRequest.requestCode)
        assertEquals("ENABLED", printed {
            shadowOf(activity).callOnActivityResult(activity.REQUEST_LOCATION_SETTINGS, Activity.RESULT_OK, null)
        })
        assertEquals("DISABLED", printed {
            shadowOf(activity).callOnActivityResult(activity.REQUEST_LOCATION_SETTINGS, Activity.RESULT_CANCELED, null)
        })
    }

    @Test
    fun withLocationAndBluetoothOnNoResolutionIsStarted() {
        assertNull(shadowOf(resumedActivity(locationOn = true)).lastIntentSenderRequest)
    }
}
