/*
 * Runs the whole scan path against two local servers. One is the HueBridge on the bridge_address
 * port; the other is a ScanServer on the port of ScanClient's base URL, which keeps the scans it
 * receives in a temporary .jsonl file. The first test clicks a light's switch and runs the
 * ScanCollectorService this starts, feeding it sensor readings and radio broadcasts. It then runs
 * the SaveScanService that follows and reads the stored scan's fields. The second test calls
 * IScanApi directly to post a scan and to read the scans and the health back.
 */
package dk.itu.mickneupart.thingsfinder

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.Switch
import com.google.gson.JsonParser
import com.philips.lighting.hue.sdk.PHHueSDK
import dk.itu.mickneupart.thingsfinder.TestHost.app
import dk.itu.mickneupart.thingsfinder.TestHost.waitFor
import dk.itu.mickneupart.thingsfinder.authenticate.HueSharedPreferences
import dk.itu.mickneupart.thingsfinder.scanning.BluetoothHandler
import dk.itu.mickneupart.thingsfinder.scanning.IScanApi
import dk.itu.mickneupart.thingsfinder.scanning.SaveScanService
import dk.itu.mickneupart.thingsfinder.scanning.ScanClient
import dk.itu.mickneupart.thingsfinder.scanning.ScanCollectorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import standin.HueBridge
import standin.ScanServer
import java.nio.file.Files

/** Jobs 7 and 8: a touch of a light collects a scan that the scan server keeps; IScanApi reads back. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private lateinit var bridge: HueBridge
    private lateinit var scanServer: ScanServer

    @Before
    fun setUp() {
        TestHost.resetSingletons()
        bridge = TestHost.startBridge()
        scanServer = TestHost.startScanServer()
    }

    @After
    fun tearDown() {
        PHHueSDK.getInstance().selectedBridge?.let { PHHueSDK.getInstance().disconnect(it) }
        bridge.stop()
        scanServer.stop()
    }

    @Test
    fun aSwitchClickPostsAScanOfTheLightToTheScanServer() {
        val sensorManager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val sensors = listOf(Sensor.TYPE_LIGHT, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION).map { ShadowSensor.newInstance(it) }
        sensors.forEach { sensorManager.addSensor(it) }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = TestHost.launchApp().get()

        TestHost.row(activity, 0).findViewById<Switch>(R.id.lightSwitch).performClick()
        // Robolectric records started services without running them, so each service here is built
        // from its intent and driven by hand.
        val collector = Robolectric.buildService(ScanCollectorService::class.java, shadowOf(app).nextStartedService).create()
        // Each sensor gets the value i + 1, so light reads 1.0 and linearAcceleration reads 5.0 in
        // the stored scan.
        sensors.forEachIndexed { i, sensor ->
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(i + 1f)).build())
        }
        collector.startCommand(0, 1)
        // The radio broadcasts are held back until discovery is running, so that they reach a scan
        // in progress.
        waitFor("the collector to start discovery") { BluetoothHandler.isScanning }
        TestHost.wifiScanDone("home")
        TestHost.bluetoothDiscovery("00:11:22:33:44:55")
        waitFor("the scan to be handed on") { shadowOf(app).peekNextStartedService() != null }
        val save = shadowOf(app).nextStartedService
        assertEquals(SaveScanService::class.java.name, save.component!!.className)
        Robolectric.buildService(SaveScanService::class.java, save).create().startCommand(0, 2)
        // A non-zero file size means the server has written the posted scan.
        waitFor("the scan server to keep the scan") { Files.size(scanServer.store) > 0 }

        val scan = JsonParser().parse(Files.readAllLines(scanServer.store).single()).asJsonObject
        assertEquals("Hue color lamp 1", scan["target"].asString)
        assertEquals(1, scan["targetStatus"].asInt)
        // deviceId is the id that HueSharedPreferences created on its first read.
        assertEquals(HueSharedPreferences.getInstance(app).uuid, scan["deviceId"].asString)
        assertEquals(3, scan["lightsTotal"].asInt)
        assertEquals("home", scan["wifiList"].asJsonArray.single().asJsonObject["ssid"].asString)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // rssi -60 is the value TestHost.bluetoothDiscovery puts into every report.
        assertEquals("""[{"mac":"$device","rssi":-60}]""", scan["btList"].toString())
        assertEquals(listOf("[1.0]", "[2.0]", "[3.0]", "[4.0]", "[5.0]"),
                listOf("light", "gyroscope", "magnetic", "acceleration", "linearAcceleration").map { scan[it].toString() })
    }

    @Test
    fun theScanApiReadsBackThePostedScansAndTheHealth() {
        val api = ScanClient.getInstance().create(IScanApi::class.java)
        // execute runs each call synchronously on the test thread, so every answer is in before
        // the next call.
        api.postScans(arrayListOf(ScanClient.Scan(1, "device", target = "Hallway"))).execute()
        assertEquals(listOf("Hallway"), api.getScans().execute().body()!!.map { it.target })
        assertTrue(api.getHealth().execute().body()!!.dbConnected)
    }
}
