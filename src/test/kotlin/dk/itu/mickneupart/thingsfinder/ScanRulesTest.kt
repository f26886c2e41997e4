/*
 * Checks the scan pieces one at a time under Robolectric, with no bridge server; setUp only gives
 * the SDK a selected bridge built from an empty access point. The radios are driven through
 * TestHost, which sets shadow results and sends the system broadcasts. savedScan takes the next
 * started service, checks that it is SaveScanService and returns the Scan parcel from its extra.
 * The tests cover Bluetooth being off, repeated Wi-Fi results, repeated discoveries, sensor
 * readings and a failed upload.
 */
package dk.itu.mickneupart.thingsfinder

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.philips.lighting.hue.sdk.PHAccessPoint
import com.philips.lighting.hue.sdk.PHHueSDK
import com.philips.lighting.model.PHBridge
import dk.itu.mickneupart.thingsfinder.TestHost.app
import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity
import dk.itu.mickneupart.thingsfinder.scanning.BluetoothHandler
import dk.itu.mickneupart.thingsfinder.scanning.SaveScanService
import dk.itu.mickneupart.thingsfinder.scanning.ScanClient
import dk.itu.mickneupart.thingsfinder.scanning.ScanCollector
import dk.itu.mickneupart.thingsfinder.scanning.SensorHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

/** The rules that the scan path rests on. */
@RunWith(RobolectricTestRunner::class)
class ScanRulesTest {

    @Before
    fun setUp() {
        TestHost.resetSingletons()
        PHHueSDK.create().selectedBridge = PHBridge(PHAccessPoint())
    }

    private fun bluetooth(on: Boolean) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
        BluetoothHandler.getInstance(app).register()
    }

    private fun savedScan(): ScanClient.Scan {
        val intent = shadowOf(app).nextStartedService
        assertEquals(SaveScanService::class.java.name, intent.component!!.className)
        // This key is written out in full here, so it has to match the one SaveScanService is
        // started with.
        return intent.getParcelableExtra("dk.itu.mickneupart.thingsfinder.extra.SCAN")!!
    }

    @Test
    fun bluetoothOffGivesAnEmptyListAtOnceAndTheScanIsStillSaved() {
        bluetooth(false)
        // With Bluetooth off, one Wi-Fi result is enough for the collector to hand its scan on,
        // with an empty Bluetooth list and no discovery.
        ScanCollector(app, "Hallway")
        TestHost.wifiScanDone("home")
        assertTrue(savedScan().btList.isEmpty())
    }

    @Test
    fun onlyTheFirstWifiResultsAreKept() {
        bluetooth(true)
        ScanCollector(app, "Hallway")
        TestHost.wifiScanDone("first")
        // A second Wi-Fi broadcast, arriving before discovery ends, must not replace the first
        // list.
        TestHost.wifiScanDone("second")
        TestHost.bluetoothDiscovery()
        assertEquals(listOf("first"), savedScan().wifiList.map { it.ssid })
    }

    @Test
    fun aDiscoveryListsEachReportOnceAndNoEarlierDiscovery() {
        bluetooth(true)
        TestHost.bluetoothDiscovery("66:77:88:99:AA:BB")
        // The second discovery reports one mac twice. The last finished broadcast must carry both
        // reports and nothing from the first discovery.
        TestHost.bluetoothDiscovery("00:11:22:33:44:55", "00:11:22:33:44:55")
        val finished = shadowOf(app).broadcastIntents.last { it.action == BluetoothHandler.DISCOVERY_FINISHED }
        val devices = finished.getParcelableArrayListExtra<BluetoothHandler.BluetoothResult>(BluetoothHandler.BLUETOOTH_RESULTS)!!
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55").toString()
        assertEquals(listOf(device, device), devices.map { it.mac })
    }

    @Test
    fun theSensorHandlerKeepsOnlyTheLatestReadingOfEachSensor() {
        val manager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(manager).addSensor(accelerometer)
        val handler = SensorHandler.getInstance(app)
        handler.register()
        // Two readings come from one sensor, and only the second may remain; the gyroscope got no
        // event, so its list stays empty.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, 2f, 3f)).build())
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(4f, 5f, 6f)).build())
        assertEquals(listOf(4f, 5f, 6f), handler.accelerometerList.toList())
        assertTrue(handler.gyroscopeList.isEmpty())
    }

    @Test
    fun aFailedPostIsOnlyLogged() {
        // no scan server runs here
        SaveScanService.startActionSaveScan(app, ScanClient.Scan(1, "device", target = "Hallway"))
        // The service is built from its recorded intent and run by hand. With nothing listening on
        // the scan port, the post fails, and the test waits for the log line under
        // AuthenticationActivity.TAG.
        Robolectric.buildService(SaveScanService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        TestHost.waitFor("the failure to be logged") {
            ShadowLog.getLogsForTag(AuthenticationActivity.TAG).any { it.msg.startsWith("Post unsuccessful") }
        }
    }
}
