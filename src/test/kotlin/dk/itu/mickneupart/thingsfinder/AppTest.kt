/*
 * Drives the app end to end under Robolectric against a local HueBridge server, which is started
 * on the bridge_address port before every test and stopped after it. Each test launches
 * AuthenticationActivity, lets it connect and open ApplicationActivity, then works on the light
 * list's rows. It checks the server's light state, the scan service intent that was started, or
 * the SDK's heartbeat. Singletons are reset first so nothing from an earlier test's application
 * carries over, and tearDown disconnects any selected bridge before the server stops.
 */
package dk.itu.mickneupart.thingsfinder

import android.support.v7.widget.RecyclerView
import android.widget.SeekBar
import android.widget.Switch
import com.philips.lighting.hue.sdk.PHHueSDK
import dk.itu.mickneupart.thingsfinder.TestHost.app
import dk.itu.mickneupart.thingsfinder.TestHost.launchApp
import dk.itu.mickneupart.thingsfinder.TestHost.row
import dk.itu.mickneupart.thingsfinder.TestHost.rows
import dk.itu.mickneupart.thingsfinder.TestHost.waitFor
import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity
import dk.itu.mickneupart.thingsfinder.authenticate.HueSharedPreferences
import dk.itu.mickneupart.thingsfinder.scanning.ScanCollectorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.HueBridge

/** Jobs 1-5: start, light list, switch, dim and live list, against the stand-in bridge. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var bridge: HueBridge

    @Before
    fun setUp() {
        TestHost.resetSingletons()
        bridge = TestHost.startBridge()
    }

    @After
    fun tearDown() {
        // selectedBridge is null when a test never got connected, hence the ?.let.
        PHHueSDK.getInstance().selectedBridge?.let { PHHueSDK.getInstance().disconnect(it) }
        bridge.stop()
    }

    @Test
    fun startPushLinksAnUnknownUserThenOpensTheLightList() {
        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java).setup()
        // The connection completes asynchronously, so the test idles the main looper until a
        // started activity is recorded.
        waitFor("the light list to open") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ApplicationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(auth.get().isFinishing)
        assertNotNull(HueSharedPreferences.getInstance(app).username)
        // The server's lights file lists three lights, and the SDK's resource cache holds all of
        // them once connected.
        assertEquals(3, PHHueSDK.getInstance().selectedBridge.resourceCache.allLights.size)
    }

    @Test
    fun theListShowsEveryLightOfTheBridge() {
        val activity = launchApp().get()
        // Rows read as name, switch state and seek bar progress, in the bridge's order, with
        // values taken from the lights file the server loads.
        assertEquals(listOf("Hue color lamp 1 true 254", "Hue color lamp 2 false 120", "Hallway true 60"), rows(activity))
    }

    @Test
    fun aSwitchClickFlipsTheLightKeepsItsBrightnessAndStartsAScan() {
        val activity = launchApp().get()
        row(activity, 0).findViewById<Switch>(R.id.lightSwitch).performClick()
        // Light 1 starts on at 254. The click must turn it off on the server while its brightness
        // stays 254.
        waitFor("the bridge light to switch off") { !bridge.lights["1"]!!.on }
        assertEquals(254, bridge.lights["1"]!!.bri)
        // Robolectric only records the started service; it is not run here, so only the intent's
        // light name and status are checked.
        val scan = shadowOf(app).nextStartedService
        assertEquals(ScanCollectorService::class.java.name, scan.component!!.className)
        assertEquals("Hue color lamp 1", scan.getStringExtra(ScanCollectorService.TARGET))
        assertEquals(1, scan.getIntExtra(ScanCollectorService.TARGET_STATUS, -1))
    }

    @Test
    fun releasingASeekBarSetsTheLightOnWithTheBarsBrightness() {
        val activity = launchApp().get()
        val bar = row(activity, 1).findViewById<SeekBar>(R.id.seekBar)
        // Setting the progress sends nothing by itself; the test then calls the release callback
        // by hand, as a finger lifted from the bar would.
        bar.progress = 200
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        waitFor("the bridge light to be on at 200") { bridge.lights["2"]!!.on && bridge.lights["2"]!!.bri == 200 }
        assertEquals("Hue color lamp 2", shadowOf(app).nextStartedService.getStringExtra(ScanCollectorService.TARGET))
    }

    @Test
    fun theListFollowsTheBridgeWhileVisibleAndPauseStopsTheHeartbeatUntilResume() {
        val controller = launchApp()
        // The change is made on the server behind the app's back, so only the heartbeat can bring
        // it into the list, and that can take up to the 10 s heartbeat.
        bridge.lights["3"]!!.bri = 10
        waitFor("the heartbeat to show the change") { rows(controller.get())[2] == "Hallway true 10" }
        // Pausing must turn the heartbeat off for the selected bridge, and resuming must turn it
        // on again.
        controller.pause()
        assertFalse(PHHueSDK.getInstance().isHeartbeatEnabled(PHHueSDK.getInstance().selectedBridge))
        controller.resume()
        assertTrue(PHHueSDK.getInstance().isHeartbeatEnabled(PHHueSDK.getInstance().selectedBridge))
    }

    @Test
    fun aListDestroyedOnRotationGetsNoMoreBridgeUpdates() {
        val controller = launchApp()
        val oldList = controller.get().findViewById<RecyclerView>(R.id.recycler_device)
        val oldAdapter = oldList.adapter
        // recreate destroys the activity and builds a new one, as a rotation does; the update must
        // reach the new list while the old list still holds the adapter it had.
        controller.recreate()
        bridge.lights["3"]!!.bri = 10
        waitFor("the new list to show the change") { rows(controller.get())[2] == "Hallway true 10" }
        assertSame(oldAdapter, oldList.adapter)
    }
}
