/*
 * Takes one snapshot of the device's surroundings and hands it to SaveScanService. Building a
 * ScanCollector copies the current sensor readings, registers two broadcast receivers, and starts
 * a Wi-Fi scan and a Bluetooth discovery. Each receiver stores its first result, then checks
 * whether the other has arrived. Whichever scan finishes second calls packAndSendBroadcast, which
 * unregisters both receivers and builds the Scan record.
 */
package dk.itu.mickneupart.thingsfinder.scanning

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.philips.lighting.hue.sdk.PHHueSDK
import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity
import dk.itu.mickneupart.thingsfinder.authenticate.HueSharedPreferences
import java.util.Date

/**
 * When the caller leaves targetStatus, activityStart or interactionTime out, the default of -1
 * goes into the Scan unchanged.
 */
class ScanCollector(val context: Context, val target: String, val targetStatus: Int = -1, val activityStart: Long = -1L, val interactionTime: Long = -1L) {

    val sensorHandler = SensorHandler.getInstance(context)
    val prefs = HueSharedPreferences.getInstance(context)
    val phHueSDK = PHHueSDK.create()
    /**
     * Null means that no result has arrived yet. isReadyToSave uses this to wait for both scans.
     */
    var wifiList: ArrayList<ScanResult>? = null
    var bluetoothList: ArrayList<BluetoothHandler.BluetoothResult>? = null
    private lateinit var wifiManager: WifiManager

    /**
     * These arrays are filled once in init, so they hold the sensor values from construction time,
     * not from save time.
     */
    lateinit var light: FloatArray
    lateinit var gyroscope: FloatArray
    lateinit var acceleration: FloatArray
    lateinit var linearAcceleration: FloatArray
    lateinit var magnetic: FloatArray

    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent!!.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    // Only the first result is kept. A later scan broadcast, for example one
                    // started by another app, does not replace it.
                    if (wifiList == null) wifiList = wifiManager.scanResults as ArrayList<ScanResult>

                    Log.i(AuthenticationActivity.TAG, "WifiResults: "+wifiList!!.size)
                    if (isReadyToSave()) packAndSendBroadcast()
                }
            }
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.action == BluetoothHandler.DISCOVERY_FINISHED) {
                // Like the Wi-Fi branch, only the first discovery result is stored.
                if(bluetoothList == null) bluetoothList = intent.getParcelableArrayListExtra(BluetoothHandler.BLUETOOTH_RESULTS)
                Log.i(AuthenticationActivity.TAG, "BluetoothResults: "+bluetoothList!!.size)
                if (isReadyToSave()) packAndSendBroadcast()
            }
        }
    }

    /**
     * The receivers are registered before either scan starts, so a result that comes back quickly
     * is not missed.
     */
    init {
        this.wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        context.registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        context.registerReceiver(bluetoothReceiver, IntentFilter(BluetoothHandler.DISCOVERY_FINISHED))
        light = sensorHandler.lightList.toFloatArray()
        gyroscope = sensorHandler.gyroscopeList.toFloatArray()
        acceleration = sensorHandler.accelerometerList.toFloatArray()
        linearAcceleration = sensorHandler.linearAccelerometerList.toFloatArray()
        magnetic = sensorHandler.magneticList.toFloatArray()
        wifiManager.startScan()
        BluetoothHandler.getInstance(context).initDiscovery()
    }

    fun isReadyToSave(): Boolean {
        return bluetoothList != null && wifiList != null
    }

    // Stops listening for results and hands the collected scan to SaveScanService.
    fun packAndSendBroadcast() {
        // Unregistering first stops any later broadcast from calling this again. Android throws
        // IllegalArgumentException when a receiver that is no longer registered is unregistered
        // again.
        context.unregisterReceiver(bluetoothReceiver)
        context.unregisterReceiver(wifiReceiver)
        Log.i(AuthenticationActivity.TAG, "Save: "+Date())
        // The connectionInfo fields describe the network the device is connected to, while
        // wifiList holds every network the scan found. The light count is read from the resource
        // cache of the selected Hue bridge.
        val scan = ScanClient.Scan(1,
                prefs.uuid,
                wifiManager.connectionInfo.ssid,
                wifiManager.connectionInfo.bssid,
                wifiManager.connectionInfo.frequency,
                wifiManager.connectionInfo.rssi,
                phHueSDK.selectedBridge.resourceCache.allLights.size,
                wifiList!!.map { e -> ScanWifiInfo(e.SSID, e.BSSID, e.capabilities, e.level, e.frequency) },
                bluetoothList!!,
                light,
                gyroscope,
                magnetic,
                acceleration,
                linearAcceleration,
                target,
                targetStatus,
                activityStart,
                interactionTime,
                Date().toString())

        SaveScanService.startActionSaveScan(context, scan)
    }

    /**
     * Being Parcelable lets each Wi-Fi entry travel inside the Scan to the service.
     */
    class ScanWifiInfo (val ssid:String, val bssid:String, val capabilities:String, val level:Int, val frequency:Int):Parcelable {
        /**
         * The fields are read in the same order that writeToParcel writes them. Any change to one
         * side must be made to the other.
         */
        constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readInt()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(ssid)
            parcel.writeString(bssid)
            parcel.writeString(capabilities)
            parcel.writeInt(level)
            parcel.writeInt(frequency)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android rebuilds parcelled objects through the companion named CREATOR.
         */
        companion object CREATOR : Parcelable.Creator<ScanWifiInfo> {
            override fun createFromParcel(parcel: Parcel): ScanWifiInfo {
                return ScanWifiInfo(parcel)
            }

            override fun newArray(size: Int): Array<ScanWifiInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
