/*
 * Plays the device and its surroundings for the Robolectric tests. resetSingletons clears the
 * app's static instances. startBridge and startScanServer start local servers on the ports the app
 * is configured with. The radio helpers set shadow results, then send the system broadcasts the
 * app listens for. waitFor polls the main looper with a timeout, launchApp goes through the real
 * launcher to ApplicationActivity, and rows reads the light list after forcing a layout.
 */
package dk.itu.mickneupart.thingsfinder

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import com.philips.lighting.hue.sdk.PHHueSDK
import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity
import dk.itu.mickneupart.thingsfinder.authenticate.HueSharedPreferences
import dk.itu.mickneupart.thingsfinder.scanning.BluetoothHandler
import dk.itu.mickneupart.thingsfinder.scanning.InteractionTracker
import dk.itu.mickneupart.thingsfinder.scanning.ScanClient
import dk.itu.mickneupart.thingsfinder.scanning.SensorHandler
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowScanResult
import standin.HueBridge
import standin.ScanServer
import java.nio.file.Files
import java.nio.file.Paths

/** What the tests play of the host: fresh singletons, the stand-in bridge, the main looper. */
object TestHost {
    /**
     * This is a getter rather than a stored value, so each test sees its own application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Robolectric gives each test a new application, which the app's singletons must not outlive. */
    fun resetSingletons() {
        for (c in listOf(PHHueSDK::class.java, InteractionTracker::class.java, SensorHandler::class.java,
                BluetoothHandler::class.java, HueSharedPreferences::class.java, MyDatabaseOpenHelper::class.java)) {
            // Reflection sets each class's static field named instance to null. A class without
            // that field makes getDeclaredField throw, which fails the test.
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * The port is whatever follows the first ':' of bridge_address; for example, host:8080 gives
     * 8080.
     */
    fun startBridge(): HueBridge = HueBridge.start(
            app.getString(R.string.bridge_address).substringAfter(':').toInt(), Paths.get("stubs/servers/lights.txt"))

    /**
     * The server listens on the port of the base URL that ScanClient's Retrofit instance posts to,
     * and writes to a new temp file.
     */
    fun startScanServer(): ScanServer =
            ScanServer.start(ScanClient.getInstance().baseUrl().port(), Files.createTempFile("scans", ".jsonl"))

    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Idling runs the receivers queued on the main looper, so the broadcast is handled before
        // this helper returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The Wi-Fi radio: its scan results, then the broadcast that they are available. */
    fun wifiScanDone(vararg ssids: String) {
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(
                ssids.map { ShadowScanResult.newInstance(it, "bssid-$it", "[WPA2]", -50, 2412) })
        broadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    /** The Bluetooth radio: one discovery, with a report at rssi -60 for each of the macs. */
    fun bluetoothDiscovery(vararg macs: String) {
        // The order is started, then one FOUND per mac, then finished, each delivered before the
        // next is sent; no macs gives a discovery with no reports.
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        for (mac in macs) {
            broadcast(Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        }
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }

    /** Runs the main looper until the condition holds; the bridge's heartbeat is 10 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // 15 s covers one 10 s heartbeat with some margin; fail throws, which ends the loop.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // Idling between checks runs the callbacks posted to the main thread, and the sleep
            // gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The launcher activity, then the ApplicationActivity it opens. */
    fun launchApp(): ActivityController<ApplicationActivity> {
        // The launcher's controller is dropped; only the intent it starts is used to build
        // ApplicationActivity.
        Robolectric.buildActivity(AuthenticationActivity::class.java).setup()
        waitFor("the light list to open") { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(ApplicationActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /**
     * Rows are found by child position, so only rows that have been laid out can be reached.
     */
    fun row(activity: ApplicationActivity, position: Int): View = list(activity).getChildAt(position)

    /** Each row shown as "name on brightness". */
    fun rows(activity: ApplicationActivity): List<String> = (0 until list(activity).childCount).map {
        val row = row(activity, it)
        val switch = row.findViewById<Switch>(R.id.lightSwitch)
        "${switch.text} ${switch.isChecked} ${row.findViewById<SeekBar>(R.id.seekBar).progress}"
    }

    private fun list(activity: ApplicationActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_device)
        // The list is measured and laid out at 1080 x 1920 on every call, so that its rows exist
        // as child views when they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }
}
